/* Stand-in for media3's AudioAttributes (media3 is not served here): holds usage and content type. */
package androidx.media3.common;

public final class AudioAttributes {
    public final int usage;
    public final int contentType;

    private AudioAttributes(int usage, int contentType) {
        this.usage = usage;
        this.contentType = contentType;
    }

    public static final class Builder {
        private int usage = C.USAGE_MEDIA;
        private int contentType;

        public Builder setUsage(int value) {
            usage = value;
            return this;
        }

        public Builder setContentType(int value) {
            contentType = value;
            return this;
        }

        public AudioAttributes build() {
            return new AudioAttributes(usage, contentType);
        }
    }
}
