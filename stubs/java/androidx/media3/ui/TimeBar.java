/* Stand-in for media3's TimeBar (media3 is not served here). */
package androidx.media3.ui;

/**
 * Declares fewer methods than media3's TimeBar, which also has removeListener.
 */
public interface TimeBar {
    void addListener(OnScrubListener listener);

    void setKeyTimeIncrement(long time);

    void setPosition(long position);

    void setBufferedPosition(long bufferedPosition);

    void setDuration(long duration);

    void setEnabled(boolean enabled);

    interface OnScrubListener {
        void onScrubStart(TimeBar timeBar, long position);

        void onScrubMove(TimeBar timeBar, long position);

        void onScrubStop(TimeBar timeBar, long position, boolean canceled);
    }
}
