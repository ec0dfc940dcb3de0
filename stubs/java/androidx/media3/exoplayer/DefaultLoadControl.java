/* Stand-in for media3's load control (media3 is not served here): holds the buffer settings. */
package androidx.media3.exoplayer;

public class DefaultLoadControl {
    final int minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs, targetBufferBytes;
    final boolean prioritizeTime;

    private DefaultLoadControl(Builder builder) {
        minBufferMs = builder.minBufferMs;
        maxBufferMs = builder.maxBufferMs;
        bufferForPlaybackMs = builder.bufferForPlaybackMs;
        bufferForPlaybackAfterRebufferMs = builder.bufferForPlaybackAfterRebufferMs;
        targetBufferBytes = builder.targetBufferBytes;
        prioritizeTime = builder.prioritizeTime;
    }

    public static final class Builder {
        private int minBufferMs = 50_000, maxBufferMs = 50_000, bufferForPlaybackMs = 2_500,
                bufferForPlaybackAfterRebufferMs = 5_000, targetBufferBytes = -1;
        /**
         * This starts true, whereas media3's default is false.
         */
        private boolean prioritizeTime = true;

        /**
         * This accepts any values, unlike media3, which requires non-negative playback thresholds,
         * a min at least both of them, and a max at least the min.
         */
        public Builder setBufferDurationsMs(int min, int max, int forPlayback, int afterRebuffer) {
            minBufferMs = min;
            maxBufferMs = max;
            bufferForPlaybackMs = forPlayback;
            bufferForPlaybackAfterRebufferMs = afterRebuffer;
            return this;
        }

        public Builder setTargetBufferBytes(int value) {
            targetBufferBytes = value;
            return this;
        }

        public Builder setPrioritizeTimeOverSizeThresholds(boolean value) {
            prioritizeTime = value;
            return this;
        }

        public DefaultLoadControl build() {
            return new DefaultLoadControl(this);
        }
    }
}
