/* Stand-in for media3's Player interface (media3 is not served here): states, listener and the calls the screens make. */
package androidx.media3.common;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;
    int PLAYBACK_SUPPRESSION_REASON_NONE = 0;
    int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1;
    int EVENT_PLAYBACK_STATE_CHANGED = 4;
    int EVENT_PLAY_WHEN_READY_CHANGED = 5;
    int EVENT_IS_PLAYING_CHANGED = 7;
    int EVENT_PLAYER_ERROR = 10;
    int EVENT_TRACKS_CHANGED = 2;
    int EVENT_POSITION_DISCONTINUITY = 11;

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void setMediaItem(MediaItem mediaItem, long startPositionMs);

    void prepare();

    void play();

    void pause();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    int getPlaybackState();

    int getPlaybackSuppressionReason();

    boolean isPlaying();

    void seekTo(long positionMs);

    void stop();

    void release();

    long getCurrentPosition();

    long getDuration();

    long getBufferedPosition();

    boolean isCurrentMediaItemSeekable();

    boolean isCurrentMediaItemLive();

    final class Events {
        private final java.util.Set<Integer> events;

        /**
         * Keeps the caller's set, so later changes to it show here; media3 builds Events from an
         * immutable flag set.
         */
        public Events(java.util.Set<Integer> events) {
            this.events = events;
        }

        public boolean contains(int event) {
            return events.contains(event);
        }
    }

    interface Listener {
        default void onEvents(Player player, Events events) {}

        default void onPlaybackStateChanged(int playbackState) {}

        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}

        default void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {}

        default void onIsPlayingChanged(boolean isPlaying) {}

        default void onTracksChanged(Tracks tracks) {}

        default void onPlayerError(PlaybackException error) {}
    }
}
