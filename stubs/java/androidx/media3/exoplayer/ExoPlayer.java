/*
 * Stand-in for media3's ExoPlayer (media3 is not served here, and no decoder or renderer runs):
 * it opens the media item through the data-source factory of its DefaultMediaSourceFactory off the
 * main thread and tells its listeners, on the main thread, buffering, ready, playing, ended and
 * errors. An HLS playlist is followed to its first variant and first segment; its duration is the
 * sum of its segments, and it is seekable when it has an end tag and live when it has none. Any
 * other file is read to its end and then ends. The position runs with the clock while playing.
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExoPlayer implements Player {
    private static final int MAX_READ = 16 * 1024 * 1024;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final DataSource.Factory factory;
    private MediaItem item;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private volatile int load;
    private long duration = C.TIME_UNSET;
    private boolean live, seekable, loaded;
    private long positionBase, clockStart;
    private final Runnable end = this::checkEnded;

    private ExoPlayer(Builder builder) {
        factory = builder.mediaSourceFactory == null ? null : builder.mediaSourceFactory.dataSourceFactory;
    }

    public static final class Builder {
        private DefaultMediaSourceFactory mediaSourceFactory;

        public Builder(Context context) {
        }

        /**
         * The builder drops the track selector, renderers factory and load control, whereas
         * media3's builder uses them for playback.
         */
        public Builder setTrackSelector(DefaultTrackSelector selector) {
            return this;
        }

        public Builder setRenderersFactory(DefaultRenderersFactory renderersFactory) {
            return this;
        }

        public Builder setLoadControl(DefaultLoadControl loadControl) {
            return this;
        }

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory value) {
            mediaSourceFactory = value;
            return this;
        }

        public ExoPlayer build() {
            return new ExoPlayer(this);
        }
    }

    @Override public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * This does nothing, and neither does the noisy setting below. Media3 applies the attributes,
     * manages audio focus when asked, and pauses when headphones are disconnected.
     */
    public void setAudioAttributes(AudioAttributes attributes, boolean handleAudioFocus) {
    }

    public void setHandleAudioBecomingNoisy(boolean handle) {
    }

    @Override public void setMediaItem(MediaItem mediaItem, long startPositionMs) {
        item = mediaItem;
        positionBase = startPositionMs == C.TIME_UNSET ? 0 : startPositionMs;
        loaded = false;
    }

    @Override public void prepare() {
        // Without a media item the player stays idle, whereas media3 goes to ended.
        if (state != STATE_IDLE || item == null || item.localConfiguration == null) return;
        int id = ++load;
        Uri uri = item.localConfiguration.uri;
        String mime = item.localConfiguration.mimeType;
        setState(STATE_BUFFERING);
        Thread loader = new Thread(() -> {
            try {
                Media media = read(uri, mime);
                main.post(() -> loaded(id, media));
            } catch (IOException error) {
                main.post(() -> failed(id, error));
            }
        }, "stand-in-player");
        loader.setDaemon(true);
        loader.start();
    }

    private static final class Media {
        long duration = C.TIME_UNSET;
        boolean live, seekable;
    }

    private Media read(Uri uri, String mime) throws IOException {
        Media media = new Media();
        byte[] body = fetch(uri);
        String text = new String(body, 0, Math.min(body.length, 7), StandardCharsets.UTF_8);
        if (!MimeTypes.APPLICATION_M3U8.equals(mime) && !text.startsWith("#EXTM3U")) return media;
        for (int hops = 0; hops < 4; hops++) {
            String playlist = new String(body, StandardCharsets.UTF_8);
            String[] lines = playlist.split("\r?\n");
            String variant = null, segment = null;
            double seconds = 0;
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    for (int j = i + 1; j < lines.length && variant == null; j++)
                        if (!lines[j].trim().isEmpty() && !lines[j].startsWith("#")) variant = lines[j].trim();
                } else if (line.startsWith("#EXTINF:")) {
                    seconds += Double.parseDouble(line.substring(8).split(",")[0].trim());
                } else if (!line.isEmpty() && !line.startsWith("#") && segment == null) {
                    segment = line;
                }
            }
            if (variant != null) {
                uri = resolve(uri, variant);
                body = fetch(uri);
                continue;
            }
            if (segment == null) throw new DataSourceException("Playlist without media", null,
                    PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED);
            fetch(resolve(uri, segment));
            media.live = !playlist.contains("#EXT-X-ENDLIST");
            media.seekable = !media.live;
            media.duration = media.live ? C.TIME_UNSET : Math.round(seconds * 1000);
            return media;
        }
        throw new DataSourceException("Too many playlist hops", null, PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED);
    }

    private static Uri resolve(Uri base, String reference) {
        return Uri.parse(java.net.URI.create(base.toString()).resolve(reference).toString());
    }

    private byte[] fetch(Uri uri) throws IOException {
        if (factory == null) {
            // No media source factory given: files and web addresses are read as they are.
            try (java.io.InputStream in = new java.net.URL(uri.toString()).openStream()) {
                return in.readNBytes(MAX_READ);
            }
        }
        DataSource source = factory.createDataSource();
        try {
            source.open(new DataSpec.Builder().setUri(uri).build());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int read;
            // Reading stops once about 16 MiB are held, so a larger file is cut short, whereas
            // media3 streams media without reading it whole.
            while ((read = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT && out.size() < MAX_READ) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            source.close();
        }
    }

    private void loaded(int id, Media media) {
        if (id != load) return;
        duration = media.duration;
        live = media.live;
        seekable = media.seekable;
        loaded = true;
        // This always reports one video and one audio track, whatever the file holds, whereas
        // media3 reports the tracks it finds.
        Map<Integer, Boolean> types = new HashMap<>();
        types.put(C.TRACK_TYPE_VIDEO, true);
        types.put(C.TRACK_TYPE_AUDIO, true);
        Tracks tracks = new Tracks(types);
        for (Listener listener : listeners) listener.onTracksChanged(tracks);
        // Here the tracks change and the state changes below reach onEvents as separate calls,
        // whereas media3 reports events raised together in one onEvents call.
        events(EVENT_TRACKS_CHANGED);
        setState(STATE_READY);
        // A file that is not a playlist has no known duration, so it goes straight from ready to
        // ended, whereas media3 would parse the container and play it.
        if (!live && duration == C.TIME_UNSET) setState(STATE_ENDED);
    }

    private void failed(int id, IOException error) {
        if (id != load) return;
        load++;
        PlaybackException exception = new PlaybackException(error.getMessage(), error, code(error));
        setState(STATE_IDLE);
        for (Listener listener : listeners) listener.onPlayerError(exception);
        events(EVENT_PLAYER_ERROR);
    }

    private static int code(IOException error) {
        if (error instanceof HttpDataSource.InvalidResponseCodeException) return PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS;
        if (error instanceof DataSourceException source) return source.reason;
        if (error instanceof SocketTimeoutException) return PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
        if (error instanceof UnknownHostException || error instanceof ConnectException)
            return PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED;
        if (error instanceof FileNotFoundException) return PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND;
        return PlaybackException.ERROR_CODE_IO_UNSPECIFIED;
    }

    private void setState(int value) {
        if (state == value) return;
        boolean wasPlaying = isPlaying();
        positionBase = getCurrentPosition();
        clockStart = SystemClock.elapsedRealtime();
        state = value;
        for (Listener listener : listeners) listener.onPlaybackStateChanged(value);
        Set<Integer> happened = new HashSet<>();
        happened.add(EVENT_PLAYBACK_STATE_CHANGED);
        playingChanged(wasPlaying, happened);
        events(happened);
    }

    private void playingChanged(boolean wasPlaying, Set<Integer> happened) {
        main.removeCallbacks(end);
        if (isPlaying() && !live && duration != C.TIME_UNSET) {
            main.postDelayed(end, Math.max(0, duration - getCurrentPosition()));
        }
        if (wasPlaying == isPlaying()) return;
        for (Listener listener : listeners) listener.onIsPlayingChanged(isPlaying());
        happened.add(EVENT_IS_PLAYING_CHANGED);
    }

    private void checkEnded() {
        if (isPlaying() && getCurrentPosition() >= duration) setState(STATE_ENDED);
    }

    private void events(int event) {
        Set<Integer> happened = new HashSet<>();
        happened.add(event);
        events(happened);
    }

    private void events(Set<Integer> happened) {
        Events events = new Events(happened);
        for (Listener listener : listeners) listener.onEvents(this, events);
    }

    @Override public void play() {
        setPlayWhenReady(true);
    }

    @Override public void pause() {
        setPlayWhenReady(false);
    }

    @Override public void setPlayWhenReady(boolean value) {
        if (playWhenReady == value) return;
        boolean wasPlaying = isPlaying();
        positionBase = getCurrentPosition();
        clockStart = SystemClock.elapsedRealtime();
        playWhenReady = value;
        for (Listener listener : listeners) listener.onPlayWhenReadyChanged(value, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
        Set<Integer> happened = new HashSet<>();
        happened.add(EVENT_PLAY_WHEN_READY_CHANGED);
        playingChanged(wasPlaying, happened);
        events(happened);
    }

    @Override public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override public int getPlaybackState() {
        return state;
    }

    /**
     * This is always none, whereas media3 reports reasons such as a transient loss of audio focus.
     */
    @Override public int getPlaybackSuppressionReason() {
        return PLAYBACK_SUPPRESSION_REASON_NONE;
    }

    @Override public boolean isPlaying() {
        return state == STATE_READY && playWhenReady;
    }

    @Override public void seekTo(long positionMs) {
        boolean wasPlaying = isPlaying();
        positionBase = duration == C.TIME_UNSET ? Math.max(0, positionMs) : Math.max(0, Math.min(duration, positionMs));
        clockStart = SystemClock.elapsedRealtime();
        Set<Integer> happened = new HashSet<>();
        happened.add(EVENT_POSITION_DISCONTINUITY);
        // Only an ended item changes state on seek here, and it goes straight to ready, whereas in
        // media3 a seek passes through buffering.
        if (state == STATE_ENDED && loaded) {
            setState(STATE_READY);
            if (duration == C.TIME_UNSET) setState(STATE_ENDED);
        }
        playingChanged(wasPlaying, happened);
        events(happened);
    }

    @Override public void stop() {
        load++;
        loaded = false;
        setState(STATE_IDLE);
    }

    @Override public void release() {
        load++;
        main.removeCallbacks(end);
        listeners.clear();
        state = STATE_IDLE;
    }

    @Override public long getCurrentPosition() {
        long position = positionBase + (isPlaying() ? SystemClock.elapsedRealtime() - clockStart : 0);
        return duration == C.TIME_UNSET ? position : Math.min(duration, position);
    }

    @Override public long getDuration() {
        return duration;
    }

    @Override public long getBufferedPosition() {
        // Once loaded, the whole duration counts as buffered, whereas media3 reports how far it
        // has actually loaded.
        return loaded && duration != C.TIME_UNSET ? duration : getCurrentPosition();
    }

    @Override public boolean isCurrentMediaItemSeekable() {
        return seekable;
    }

    @Override public boolean isCurrentMediaItemLive() {
        return live;
    }
}
