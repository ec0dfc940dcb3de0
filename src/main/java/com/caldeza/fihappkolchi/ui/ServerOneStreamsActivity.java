/*
 * Resolves a chosen event's embed pages into playable stream URLs and plays them full screen with
 * ExoPlayer, or hands them to an external player app. Control flows resolve, then extract, then
 * pump, then ready, then play: embeds are deduplicated, handed to StreamExtractor at most two at a
 * time, and their found URLs are merged with per-stream headers into the parallel lists urls,
 * labels and mediaHeaders, which share one index. Playback errors go through failStream, which
 * allows one delayed reconnect per stream index before moving to the next stream that has not
 * failed. A generation counter and the player identity check in every listener make callbacks from
 * cancelled work or released players do nothing.
 */
package com.caldeza.fihappkolchi.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebSettings;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.OptIn;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.session.MediaSession;
import androidx.media3.ui.TimeBar;

import com.caldeza.fihappkolchi.R;
import com.caldeza.fihappkolchi.config.DataFetcher;
import com.caldeza.fihappkolchi.config.ProviderApi;
import com.caldeza.fihappkolchi.config.ServerConfig;
import com.caldeza.fihappkolchi.config.ServerOneApi;
import com.caldeza.fihappkolchi.databinding.ActivityMatchPlayerBinding;
import com.caldeza.fihappkolchi.playback.ExternalPlayer;
import com.caldeza.fihappkolchi.playback.HdmiMonitor;
import com.caldeza.fihappkolchi.playback.PlaybackRelay;
import com.caldeza.fihappkolchi.playback.StreamExtractor;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerOneStreamsActivity extends TvActivity {

    /**
     * Holds the inflated layout; it stays null if restoreConfiguration fails, and releasePlayer
     * checks for that.
     */
    private ActivityMatchPlayerBinding binding;
    private ExoPlayer player;
    private MediaSession mediaSession;
    private HdmiMonitor hdmiMonitor;
    /**
     * Non-null only while the stream picker is open; the hide runnable keeps controls visible
     * while it is set.
     */
    private AlertDialog chooser;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The lists embeds, results, playerPages and capturedHeaders are filled in step by extract and
     * share one index per embed; extract adds placeholders so later callbacks can set entries by
     * index.
     */
    private final List<JSONObject> embeds = new ArrayList<>();
    private final List<List<String>> results = new ArrayList<>();
    private final List<StreamExtractor> extractors = new ArrayList<>();
    /**
     * urls, labels and mediaHeaders share one index per playable stream and are built only in
     * ready.
     */
    private final List<String> urls = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();

    private final List<String> playerPages = new ArrayList<>();
    private final List<Map<String, String>> mediaHeaders = new ArrayList<>();
    private final List<Map<String, Map<String, String>>> capturedHeaders = new ArrayList<>();
    /**
     * Stream indexes that failed without a reconnect; nextAvailable skips them and the stable
     * runnable clears them.
     */
    private final Set<Integer> failed = new HashSet<>();
    /**
     * Stream indexes that have already used their one reconnect attempt.
     */
    private final Set<Integer> reconnected = new HashSet<>();

    /**
     * generation is raised by stopWork and captured by every async callback, so a result from an
     * earlier resolve is dropped by active.
     */
    private int nextEmbed, completed, pending, selected, sourceFailures, generation;
    /**
     * Position to resume at; C.TIME_UNSET means start at the default position, which is what live
     * or unseekable streams use.
     */
    private long resumePosition = C.TIME_UNSET;
    private ServerConfig.Entry server;
    private String serverId, webUserAgent;
    /**
     * exhausted blocks onStart from playing again and failStream from acting once every stream
     * failed or the external player was rejected.
     */
    private boolean foreground, exhausted, interstitialVisible, reconnectPending, paused;
    private boolean scrubbing;
    private boolean externalPlayback;
    private String externalPackage;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Returns before inflating anything, so binding stays null on this path.
        if (!restoreConfiguration()) return;
        externalPlayback = DataFetcher.mainCategoriesResponse.getPlayerConfig().isPlayInExternalPlayer();
        externalPackage = DataFetcher.mainCategoriesResponse.getPlayerConfig().getPlayerPackage();
        binding = ActivityMatchPlayerBinding.inflate(getLayoutInflater());
        // In external mode the in-app player and its shades are hidden and the panel only shows
        // status and feedback.
        if (externalPlayback) {
            binding.Player.setVisibility(View.GONE);
            binding.PlayerHeaderShade.setVisibility(View.GONE);
            binding.PlayerFooterShade.setVisibility(View.GONE);
            binding.PlaybackMode.setVisibility(View.GONE);
            binding.PlaybackActions.setVisibility(View.GONE);
            binding.getRoot().setBackgroundColor(ContextCompat.getColor(
                    this, R.color.background));
            binding.ControlPanel.setBackgroundColor(Color.TRANSPARENT);
            FrameLayout.LayoutParams panelLayout =
                    (FrameLayout.LayoutParams) binding.PlaybackPanel.getLayoutParams();
            panelLayout.gravity = Gravity.CENTER;
            // Caps the panel at 720 dp, so on a 1920 px wide screen at density 2 it is 1440 px
            // wide, and it never exceeds the screen width.
            panelLayout.width = Math.min(
                    getResources().getDisplayMetrics().widthPixels,
                    Math.round(720 * getResources().getDisplayMetrics().density));
            binding.PlaybackPanel.setLayoutParams(panelLayout);
        }
        setContentView(binding.getRoot());
        serverId = getIntent().getStringExtra("serverId");
        // serverId is validated before ServerConfig.get is used, so server is non-null past this
        // line.
        if (!requireServer(serverId)) return;
        server = ServerConfig.get(serverId);
        // The default WebView user agent is passed to the header builders for both web and
        // playback requests.
        webUserAgent = WebSettings.getDefaultUserAgent(this);
        binding.Title.setText(getIntent().getStringExtra("title"));
        binding.Close.setOnClickListener(view -> finish());
        binding.Previous.setOnClickListener(view -> manual(-1));
        binding.Next.setOnClickListener(view -> manual(1));
        binding.PlayPause.setOnClickListener(view -> togglePause());
        binding.Streams.setOnClickListener(view -> choose());
        binding.Retry.setOnClickListener(view -> resolve());
        binding.Rewind.setOnClickListener(view -> seekBy(-10_000));
        binding.Forward.setOnClickListener(view -> seekBy(10_000));
        binding.Player.setOnClickListener(view -> showControls());
        // Matches the 10 second step of the Rewind and Forward buttons for D-pad seeking on the
        // timeline.
        binding.Timeline.setKeyTimeIncrement(10_000);
        View[] controls = {binding.Close, binding.PlayPause, binding.Rewind, binding.Forward,
                binding.Previous, binding.Next, binding.Streams, binding.Retry, binding.Timeline};
        for (View control : controls) {
            // Any focus move among the controls restarts the 6 second auto-hide timer.
            control.setOnFocusChangeListener((view, focused) -> {
                if (focused) scheduleHide();
            });
        }
        binding.Timeline.addListener(new TimeBar.OnScrubListener() {
            @Override
            public void onScrubStart(TimeBar timeBar, long position) {
                scrubbing = true;
                // Auto-hide is paused while dragging and resumed in onScrubStop.
                handler.removeCallbacks(hide);
                binding.Position.setText(time(position));
            }

            @Override
            public void onScrubMove(TimeBar timeBar, long position) {
                binding.Position.setText(time(position));
            }

            @Override
            public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
                scrubbing = false;
                // Only a finished, non-cancelled scrub seeks; a cancelled scrub just lets
                // updateProgress snap the thumb back to the real position.
                if (!canceled && player != null && player.isCurrentMediaItemSeekable()) {
                    player.seekTo(position);
                }
                updateProgress();
                scheduleHide();
            }
        });
        binding.Close.requestFocus();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onCreate may have called finish after a failed configuration or server check.
        if (isFinishing()) return;
        foreground = true;
        // A new monitor is made on every start and closed in onStop; a disconnect goes to
        // onHdmiDisconnected.
        hdmiMonitor = new HdmiMonitor(this, this::onHdmiDisconnected);
        // The first start resolves streams; later starts resume the selected stream at the saved
        // position unless every stream already failed.
        if (urls.isEmpty()) resolve();
        else if (!exhausted) play(selected, resumePosition);
    }

    /**
     * Called by TvActivity when an interstitial appears or goes away; playback, the stall
     * watchdog, auto-hide and pending reconnects are all held back while it is visible.
     */
    @Override
    public void onInterstitialVisibilityChanged(boolean visible) {
        interstitialVisible = visible;
        handler.removeCallbacks(stalled);
        handler.removeCallbacks(hide);
        handler.removeCallbacks(reconnect);
        if (player != null) {
            // Plays only if the activity is visible, no interstitial is shown and the user has not
            // paused.
            player.setPlayWhenReady(foreground && !visible && !paused);
            updateStallWatchdog();
        }
        if (!visible && foreground) {
            // A reconnect that failStream could not schedule because an interstitial was up is
            // scheduled now, after the same 2 second delay.
            if (reconnectPending) handler.postDelayed(reconnect, 2_000);
            showControls();
        }
    }

    /**
     * Restarts stream discovery from scratch: cancels all work, clears every list and failure set,
     * then loads the event's embeds from the intent and, for a source path, merges them with
     * sources fetched from the server.
     */
    private void resolve() {
        if (!requireServer(serverId)) return;
        // stopWork raises generation, so callbacks from the previous attempt are ignored by
        // active.
        stopWork();
        urls.clear();
        labels.clear();
        mediaHeaders.clear();
        embeds.clear();
        results.clear();
        playerPages.clear();
        capturedHeaders.clear();
        failed.clear();
        reconnected.clear();
        resumePosition = C.TIME_UNSET;
        // Chained assignment resets all three counters to zero.
        sourceFailures = completed = nextEmbed = 0;
        paused = false;
        exhausted = false;
        controls(false);
        binding.Retry.setText("Retry");
        binding.Retry.setContentDescription("Retry with fresh streams");
        binding.Close.requestFocus();
        // In external mode nothing is fetched when the external player is unavailable;
        // externalError has already shown the reason.
        if (externalPlayback && !checkExternalPlayer()) return;
        feedback(externalPlayback ? getString(R.string.external_player_opening)
                        : "Finding your stream", "Checking available sources…", true);
        // Captured so the fetch callbacks below can tell if a newer resolve or onStop happened
        // meanwhile.
        int current = generation;
        JSONArray cached;
        try {
            // A missing embeds extra is treated as an empty array.
            cached = new JSONArray(getIntent().getStringExtra("embeds") == null
                    ? "[]" : getIntent().getStringExtra("embeds"));
        } catch (JSONException error) {
            error("Invalid event streams. Return and choose the event again.");
            return;
        }
        String sourcePath = getIntent().getStringExtra("sourcePath");
        if (sourcePath == null) {
            // Without a source path only the cached embeds from the intent are used.
            extract(Collections.singletonList(cached));
            return;
        }
        // A source path is accepted only for the events-3 server and only under /api/v1/sources/;
        // anything else ends in an error.
        if (!serverId.equals("events-3") || !sourcePath.startsWith("/api/v1/sources/")) {
            error("Invalid stream source.");
            return;
        }
        ServerConfig.fetchObject(this, serverId, sourcePath, data -> {
            if (!active(current)) return;
            try {
                // The cached embeds come first, then the fetched sources, so the cached copy wins
                // when extract drops duplicates.
                extract(Arrays.asList(cached, ProviderApi.sources(data.optJSONArray("sources"),
                        server.origin + "/")));
            } catch (JSONException error) {
                error("Invalid stream sources. Select Retry.");
            }
        }, error -> {
            if (!active(current)) return;
            // When fetching fails the cached embeds are still tried; only an empty cache shows the
            // error.
            if (cached.length() > 0) {
                sourceFailures++;
                extract(Collections.singletonList(cached));
            } else error("Unable to load sources. Check your connection and select Retry.");
        });
    }

    /**
     * True only while the activity is visible, not finishing, and no stopWork has happened since
     * the caller captured current.
     */
    private boolean active(int current) {
        return foreground && generation == current && !isFinishing();
    }

    /**
     * Flattens the response arrays into embeds, skipping nulls, URLs that ProviderApi.webUrl
     * rejects, and repeats of the same URL with the same headers, then starts extraction.
     */
    private void extract(List<JSONArray> responses) {
        Set<String> seen = new HashSet<>();
        for (JSONArray response : responses) {
            if (response == null) continue;
            for (int index = 0; index < response.length(); index++) {
                JSONObject candidate = response.optJSONObject(index);
                if (candidate == null) continue;
                String url = candidate.optString("embedUrl", "").trim();
                // The key pairs URL and headers text, so one URL with two different header sets is
                // kept twice, but an exact repeat is dropped.
                if (!ProviderApi.webUrl(url) || !seen.add(url + "|" + candidate.optString("headers")))
                    continue;
                embeds.add(candidate);
                // Placeholders keep results, playerPages and capturedHeaders the same length as
                // embeds; playerPages starts as the embed URL itself.
                results.add(Collections.emptyList());
                playerPages.add(url);
                capturedHeaders.add(Collections.emptyMap());
            }
        }
        if (embeds.isEmpty()) {
            error("No embeds available. Select Retry to check again.");
            return;
        }
        pump();
    }

    /**
     * Updates the progress text and keeps at most two StreamExtractor jobs running, starting the
     * next unstarted embed each time one finishes, until completed equals the embed count and
     * ready runs.
     */
    private void pump() {
        // Once ready has built the list, a later pump leaves the playing stream's status alone.
        if (!urls.isEmpty()) return;
        binding.Status.setText("Finding streams · " + completed + " / " + embeds.size()
                + " servers checked");
        binding.FeedbackDetail.setText(completed + " of " + embeds.size() + " sources checked");
        if (completed == embeds.size()) {
            ready();
            return;
        }
        // For example with 5 embeds, two jobs start at once; each finished job raises completed
        // and calls pump again, which starts embed 2, then 3, then 4.
        while (extractors.size() < 2 && nextEmbed < embeds.size()) {
            // index is a fresh local per iteration, so each callback writes to its own slot even
            // when jobs finish out of order.
            int index = nextEmbed++;
            int current = generation;
            StreamExtractor extractor = new StreamExtractor(this, server,
                    embeds.get(index).optJSONObject("headers"));
            extractors.add(extractor);
            extractor.extract(embeds.get(index).optString("embedUrl").trim(), found -> {
                if (!active(current)) return;
                // The extractor is removed before pump runs again so its slot counts as free.
                extractors.remove(extractor);
                results.set(index, found);
                if (found.isEmpty()) sourceFailures++;
                playerPages.set(index, extractor.playerPage());
                capturedHeaders.set(index, extractor.mediaHeaders());
                completed++;
                // pump is called again through the handler, not from inside the callback, and is
                // skipped if a newer generation has started.
                handler.post(() -> {
                    if (active(current)) pump();
                });
            });
        }
    }

    /**
     * Turns each embed's found URLs into playable entries with headers and a label, drops
     * duplicates, then starts the first stream.
     */
    private void ready() {
        // Guards against building the lists twice if pump reaches the final count more than once.
        if (!urls.isEmpty()) return;
        for (int index = 0; index < results.size(); index++) {
            for (String url : results.get(index)) {
                JSONObject embed = embeds.get(index);
                Map<String, String> headers;
                try {
                    // Headers built from the player page and embed headers are replaced by the
                    // headers the extractor captured for this exact URL when it has them.
                    headers = server.playbackHeaders(playerPages.get(index), url,
                            embed.optJSONObject("headers"), webUserAgent);
                    Map<String, String> captured = capturedHeaders.get(index).get(url);
                    if (captured != null) headers = new TreeMap<>(captured);
                } catch (IllegalArgumentException error) {
                    // A URL for which playbackHeaders throws IllegalArgumentException is skipped,
                    // not reported.
                    continue;
                }
                boolean duplicate = false;
                for (int existing = 0; existing < urls.size(); existing++) {
                    // A stream counts as a duplicate only when both URL and headers match an
                    // earlier entry, matching the rule used in extract.
                    if (urls.get(existing).equals(url)
                            && mediaHeaders.get(existing).equals(headers)) {
                        duplicate = true;
                        break;
                    }
                }
                if (duplicate) continue;
                String language = embed.optString("language", "Unknown language");
                // Builds a label such as flag, English, then "Server 2 · HD"; an empty language
                // drops the language prefix, a missing streamNo uses the embed position plus one,
                // and a missing hd key adds no quality suffix.
                labels.add((language.isEmpty() ? "" : embed.optString("flag",
                        ServerOneApi.languageFlag(language)) + " " + language + " · ")
                        + embed.optString("source", "Server") + " "
                        + embed.optInt("streamNo", index + 1) + (embed.has("hd")
                        ? (embed.optBoolean("hd") ? " · HD" : " · SD") : ""));
                urls.add(url);
                mediaHeaders.add(headers);
            }
        }
        if (urls.isEmpty()) {
            error("No playable streams found. Select Retry to try again.");
            return;
        }
        // Controls stay off in external mode, where play hands off to another app.
        if (!externalPlayback) controls(true);
        selected = 0;
        play(0);
        if (!externalPlayback) binding.PlayPause.requestFocus();
    }

    /**
     * Builds headers for a URL from the embed whose embedUrl matches it; with several matches the
     * last one wins since the loop does not break, and with none the embed headers are null.
     */
    private Map<String, String> headersFor(String url, boolean playback) {
        JSONObject headers = null;
        for (JSONObject embed : embeds) {
            if (embed.optString("embedUrl").trim().equals(url)) headers = embed.optJSONObject("headers");
        }
        return playback ? server.playbackHeaders(url, url, headers, webUserAgent)
                : server.webHeaders(url, headers, webUserAgent);
    }

    /**
     * Returns the next index after current, wrapping around, that is not in failed, or -1. With
     * current 2, count 4 and failed {3, 0}, index 3 and 0 are skipped and 1 is returned; offset
     * count reaches current itself, so current is returned if it alone has not failed.
     */
    public static int nextAvailable(int current, int count, Set<Integer> failed) {
        for (int offset = 1; offset <= count; offset++) {
            int index = (current + offset) % count;
            if (!failed.contains(index)) return index;
        }
        return -1;
    }

    /**
     * Decides if a playback error is worth one reconnect to the same stream: HTTP 408, 429 or any
     * 5xx, a socket or end-of-file cause under an unspecified IO error, a failed or timed-out
     * connection, or falling behind the live window.
     */
    public static boolean canReconnect(PlaybackException error) {
        if (error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
            for (Throwable cause = error.getCause(); cause != null; cause = cause.getCause()) {
                // The first InvalidResponseCodeException in the cause chain decides; other bad
                // HTTP statuses such as 404 return false.
                if (cause instanceof HttpDataSource.InvalidResponseCodeException response) {
                    return response.responseCode == 408 || response.responseCode == 429
                            || response.responseCode >= 500 && response.responseCode < 600;
                }
            }
            return false;
        }
        if (error.errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED) {
            for (Throwable cause = error.getCause(); cause != null; cause = cause.getCause()) {
                if (cause instanceof SocketException || cause instanceof EOFException) return true;
            }
        }
        return error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                || error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW;
    }

    private void play(int index) {
        play(index, C.TIME_UNSET);
    }

    /**
     * Tears down any current player and starts stream index at position, either by launching the
     * external player with every stream or by building a new ExoPlayer whose listener only reacts
     * while it is still the active player.
     */
    @OptIn(markerClass = UnstableApi.class)
    private void play(int index, long position) {
        // play is reached from timers and callbacks, so it does nothing once the activity is
        // stopped or finishing.
        if (!foreground || isFinishing()) return;
        releasePlayer();
        reconnectPending = false;
        selected = index;
        resumePosition = position;
        exhausted = false;
        if (externalPlayback) {
            if (!checkExternalPlayer()) return;
            try {
                // The relay is prepared with every stream, not just the selected one, and the
                // index tells the external player which to start on.
                startActivity(ExternalPlayer.intent(externalPackage,
                        binding.Title.getText().toString(),
                        PlaybackRelay.prepare(this, urls, mediaHeaders),
                        labels, mediaHeaders, index));
                // The activity finishes once the external player starts, so nothing else here runs
                // for that session.
                finish();
            } catch (ActivityNotFoundException | SecurityException error) {
                PlaybackRelay.stop(this);
                externalError(R.string.external_player_unsupported);
            } catch (IllegalArgumentException | IOException error) {
                PlaybackRelay.stop(this);
                externalError(R.string.external_player_data_error);
            }
            return;
        }
        // Normally the headers built in ready; headersFor is used only when the index is beyond
        // mediaHeaders.
        Map<String, String> headers = index < mediaHeaders.size() ? mediaHeaders.get(index)
                : headersFor(urls.get(index), true);
        DataSource.Factory factory = PlaybackRelay.mediaFactory(urls.get(index), headers);
        DefaultTrackSelector tracks = new DefaultTrackSelector(this);
        // Tracks the device cannot handle are not forced onto the renderers; onTracksChanged then
        // reports unsupported tracks.
        tracks.setParameters(tracks.buildUponParameters().setExceedRendererCapabilitiesIfNecessary(false));
        // Buffers at least 15 s and at most 30 s, starts after 1.5 s (3 s after a rebuffer), with
        // a 32 MiB byte target that does not override the time limits; decoder fallback lets a
        // second decoder be tried if the first fails.
        ExoPlayer current = new ExoPlayer.Builder(this)
                .setTrackSelector(tracks)
                .setRenderersFactory(new DefaultRenderersFactory(this).setEnableDecoderFallback(true))
                .setLoadControl(new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(15_000, 30_000, 1_500, 3_000)
                        .setTargetBufferBytes(32 * 1024 * 1024)
                        .setPrioritizeTimeOverSizeThresholds(false)
                        .build())
                .setMediaSourceFactory(new DefaultMediaSourceFactory(factory))
                .build();
        // current is captured by the listener so events from a released player are ignored once
        // player points elsewhere.
        player = current;
        mediaSession = new MediaSession.Builder(this, player).build();
        binding.Player.setPlayer(player);
        // The true flag lets the player manage audio focus; setHandleAudioBecomingNoisy pauses
        // when audio output is unplugged.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
        player.setHandleAudioBecomingNoisy(true);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                if (ServerOneStreamsActivity.this.player == current) {
                    failStream("This stream is unavailable", canReconnect(error));
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                if (ServerOneStreamsActivity.this.player != current) return;
                updateStallWatchdog();
                if (state == Player.STATE_ENDED) {
                    // A live stream that ends is treated as a reconnectable failure; on-demand
                    // content stops and shows the Replay state.
                    if (current.isCurrentMediaItemLive()) failStream("The live stream ended", true);
                    else {
                        paused = true;
                        current.setPlayWhenReady(false);
                        updatePlayPause();
                        showControls();
                    }
                }
                if (state == Player.STATE_READY) scheduleHide();
            }

            @Override
            public void onPlayWhenReadyChanged(boolean ready, int reason) {
                if (ServerOneStreamsActivity.this.player != current) return;
                // While an interstitial is up the player is paused by
                // onInterstitialVisibilityChanged, so paused only follows play state changes made
                // outside it.
                if (!interstitialVisible) paused = !ready;
                updateStallWatchdog();
            }

            @Override
            public void onPlaybackSuppressionReasonChanged(int reason) {
                if (ServerOneStreamsActivity.this.player == current) updateStallWatchdog();
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                if (ServerOneStreamsActivity.this.player == current && unsupportedTracks(tracks)) {
                    failStream("This device cannot decode the stream's audio or video", false);
                }
            }

            @Override
            public void onIsPlayingChanged(boolean playing) {
                if (ServerOneStreamsActivity.this.player != current) return;
                binding.Player.setKeepScreenOn(playing);
                handler.removeCallbacks(stable);
                if (playing) {
                    // After 60 seconds of unbroken playing, the stable runnable clears both
                    // failure sets so later errors get a fresh reconnect.
                    handler.postDelayed(stable, 60_000);
                    scheduleHide();
                }
            }

            @Override
            public void onEvents(Player source, Player.Events events) {
                if (ServerOneStreamsActivity.this.player != current) return;
                updateProgress();
                updatePlaybackState();
            }
        });
        player.setMediaItem(new MediaItem.Builder()
                .setUri(urls.get(index))
                .setMimeType(StreamExtractor.mimeType(urls.get(index)))
                .setMediaMetadata(new MediaMetadata.Builder().setTitle(binding.Title.getText()).build())
                .build(), position);
        player.prepare();
        // paused survives play, so a stream switched while paused stays paused; manual and the
        // picker reset paused first.
        player.setPlayWhenReady(!paused && !interstitialVisible);
        updatePlayPause();
        controls(true);
        binding.Status.setText("Stream " + (index + 1) + " of " + urls.size() + " · "
                + labels.get(index) + (sourceFailures == 0 ? "" : " · Some sources unavailable"));
        feedback("Opening stream " + (index + 1), "Connecting to the provider…", true);
        showControls();
    }

    /**
     * ExternalPlayer.availability returns 0 when the package can be used, otherwise a string
     * resource that externalError shows.
     */
    private boolean checkExternalPlayer() {
        int error = ExternalPlayer.availability(this, externalPackage);
        if (error == 0) return true;
        externalError(error);
        return false;
    }

    /**
     * Marks playback exhausted so onStart will not retry, and turns the Retry button into the
     * external player check.
     */
    private void externalError(int message) {
        exhausted = true;
        controls(false);
        error(getString(message));
        binding.FeedbackTitle.setText(R.string.external_player_required);
        binding.PlaybackMode.setText(R.string.external_player_mode);
        binding.Retry.setText(R.string.external_player_check);
        binding.Retry.setContentDescription(getString(R.string.external_player_check));
    }

    /**
     * Handles a stream failure: the first reconnectable failure of a stream releases it and
     * retries the same stream after 2 s from the saved position; any other failure marks the
     * stream failed and moves to the next one, or shows the final error.
     */
    private void failStream(String reason, boolean allowReconnect) {
        // reconnectPending stops a second error or the stall watchdog from acting while a
        // reconnect is waiting.
        if (player == null || exhausted || !foreground || reconnectPending) return;
        rememberPosition();
        // reconnected.add returns false for a stream that already used its reconnect, so a second
        // failure falls through to switching.
        if (allowReconnect && reconnected.add(selected)) {
            releasePlayer();
            reconnectPending = true;
            binding.PlayPause.setEnabled(false);
            binding.PlayPause.setVisibility(View.GONE);
            binding.Retry.setVisibility(View.VISIBLE);
            updateProgress();
            binding.Status.setText(reason + " · Reconnecting to stream " + (selected + 1));
            feedback("Reconnecting…", "Trying this stream again in 2 seconds", true);
            // With an interstitial showing, the reconnect is scheduled later by
            // onInterstitialVisibilityChanged.
            if (!interstitialVisible) handler.postDelayed(reconnect, 2_000);
            if (!binding.Close.hasFocus()) binding.Retry.requestFocus();
            return;
        }
        failed.add(selected);
        int next = nextAvailable(selected, urls.size(), failed);
        // The new stream starts from its default position; play replaces resumePosition.
        if (next >= 0) play(next);
        else {
            releasePlayer();
            exhausted = true;
            error("All streams failed. Check your connection, then select Retry for fresh streams.");
        }
    }

    /**
     * Saves the position only for seekable on-demand content; live or unseekable streams resume at
     * the default position.
     */
    private void rememberPosition() {
        if (player == null) return;
        resumePosition = player.isCurrentMediaItemSeekable() && !player.isCurrentMediaItemLive()
                ? player.getCurrentPosition() : C.TIME_UNSET;
    }

    private void manual(int direction) {
        if (urls.isEmpty()) return;
        failed.clear();
        reconnected.clear();
        paused = false;
        // Wraps both ways: with 3 streams and selected 0, direction -1 gives (0 - 1 + 3) % 3 = 2.
        // Failure sets are cleared so a user choice can retry any stream.
        play((selected + direction + urls.size()) % urls.size());
    }

    private void togglePause() {
        if (player == null) return;
        // IDLE follows an HDMI disconnect stop or a player error, so the player is prepared again
        // before playing.
        if (player.getPlaybackState() == Player.STATE_IDLE) {
            paused = false;
            player.prepare();
            player.play();
        } else {
            // Restarts ended content from zero; onPlaybackStateChanged already cleared
            // playWhenReady, so the toggle below resumes playback.
            if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0);
            paused = player.getPlayWhenReady();
            player.setPlayWhenReady(!paused);
        }
        updatePlayPause();
        updateStallWatchdog();
        showControls();
    }

    /**
     * Arms a 30 s timer that fails the stream only while it is buffering, meant to play, not
     * suppressed and no interstitial is up; any change re-checks and restarts it.
     */
    private void updateStallWatchdog() {
        handler.removeCallbacks(stalled);
        if (player != null && !interstitialVisible && player.getPlaybackState() == Player.STATE_BUFFERING
                && player.getPlayWhenReady()
                && player.getPlaybackSuppressionReason() == Player.PLAYBACK_SUPPRESSION_REASON_NONE) {
            handler.postDelayed(stalled, 30_000);
        }
    }

    /**
     * Reports true when the stream has video or audio tracks but none of that type is supported; a
     * stream without one of the types is not failed for it.
     */
    public static boolean unsupportedTracks(Tracks tracks) {
        int[] requiredTypes = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO};
        for (int type : requiredTypes) {
            if (tracks.containsType(type) && !tracks.isTypeSupported(type)) return true;
        }
        return false;
    }

    /**
     * Shows Play while paused, stopped or idle, and labels the button Replay for ended content.
     */
    private void updatePlayPause() {
        boolean showPlay = player == null || !player.getPlayWhenReady()
                || player.getPlaybackState() == Player.STATE_IDLE;
        binding.PlayPause.setImageResource(showPlay
                ? R.drawable.player_play : R.drawable.player_pause);
        binding.PlayPause.setContentDescription(player != null
                && player.getPlaybackState() == Player.STATE_ENDED ? "Replay"
                : showPlay ? "Play" : "Pause");
    }

    /**
     * Shows the feedback panel in place of the status line and keeps controls visible; loading
     * decides the spinner and the mode badge.
     */
    private void feedback(String title, String subtitle, boolean loading) {
        binding.FeedbackTitle.setText(title);
        binding.FeedbackDetail.setText(subtitle);
        binding.Loading.setVisibility(loading ? View.VISIBLE : View.GONE);
        binding.Feedback.setVisibility(View.VISIBLE);
        binding.Status.setVisibility(View.GONE);
        binding.PlaybackMode.setText(loading ? "CONNECTING" : "UNAVAILABLE");
        showControls();
    }

    private void updatePlaybackState() {
        if (player == null) return;
        updatePlayPause();
        int state = player.getPlaybackState();
        if (state == Player.STATE_BUFFERING) {
            // Buffering while paused is shown as paused with no spinner.
            feedback(paused ? "Paused" : "Buffering…",
                    paused ? "Select Play to continue" : "Waiting for the stream to catch up",
                    !paused);
            binding.PlaybackMode.setText(paused ? "PAUSED" : "BUFFERING");
        } else if (state == Player.STATE_READY || state == Player.STATE_ENDED) {
            binding.Feedback.setVisibility(View.GONE);
            binding.Status.setVisibility(View.VISIBLE);
            binding.PlaybackMode.setText(state == Player.STATE_ENDED ? "FINISHED"
                    : !player.getPlayWhenReady() ? "PAUSED"
                    : player.isCurrentMediaItemLive() ? "LIVE" : "ON DEMAND");
            // Controls stay up whenever the player is ready or ended but not actually playing.
            if (!player.isPlaying()) showControls();
        }
    }

    /**
     * Formats a millisecond position: 3,725,000 gives 1:02:05 and 65,000 gives 01:05; negative
     * input such as C.TIME_UNSET shows 00:00.
     */
    public static String time(long milliseconds) {
        long seconds = Math.max(0, milliseconds / 1000);
        return seconds >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d",
                seconds / 3600, (seconds / 60) % 60, seconds % 60)
                : String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Refreshes the timeline, times and seek controls, and rebuilds the left and right focus chain
     * over the visible, enabled action buttons so the D-pad never lands on a hidden one.
     */
    private void updateProgress() {
        long duration = player == null ? C.TIME_UNSET : player.getDuration();
        // Seeking is offered only for a seekable item with a known positive duration.
        boolean seekable = player != null && player.isCurrentMediaItemSeekable() && duration > 0;
        boolean hadSeekFocus = binding.Timeline.hasFocus() || binding.Rewind.hasFocus()
                || binding.Forward.hasFocus();
        binding.SeekControls.setVisibility(seekable ? View.VISIBLE : View.GONE);
        binding.Rewind.setVisibility(seekable ? View.VISIBLE : View.GONE);
        binding.Forward.setVisibility(seekable ? View.VISIBLE : View.GONE);
        binding.Timeline.setEnabled(seekable);
        binding.Rewind.setEnabled(seekable);
        binding.Forward.setEnabled(seekable);
        List<View> actions = new ArrayList<>();
        View[] candidates = {binding.PlayPause, binding.Rewind, binding.Forward,
                binding.Previous, binding.Next, binding.Streams, binding.Retry};
        for (View view : candidates) if (view.isEnabled() && view.getVisibility() == View.VISIBLE)
            actions.add(view);
        for (int index = 0; index < actions.size(); index++) {
            View view = actions.get(index);
            view.setNextFocusUpId(seekable ? R.id.Timeline : R.id.Close);
            // The chain's ends point at themselves: with PlayPause and Streams visible, PlayPause
            // goes left to itself and right to Streams.
            view.setNextFocusLeftId(actions.get(Math.max(0, index - 1)).getId());
            view.setNextFocusRightId(actions.get(Math.min(actions.size() - 1, index + 1)).getId());
        }
        binding.Close.setNextFocusDownId(actions.isEmpty() ? R.id.Close : actions.get(0).getId());
        // If seeking just went away while a seek control had focus, focus moves to the first
        // action or to Close so it is not lost.
        if (!seekable && hadSeekFocus) (actions.isEmpty() ? binding.Close : actions.get(0)).requestFocus();
        binding.Timeline.setDuration(duration > 0 ? duration : 0);
        binding.Duration.setText(player != null && player.isCurrentMediaItemLive()
                ? "LIVE" : duration > 0 ? time(duration) : "--:--");
        // The position is not overwritten while the user is dragging the timeline.
        if (!scrubbing) {
            long position = player == null ? 0 : player.getCurrentPosition();
            binding.Timeline.setPosition(position);
            binding.Position.setText(time(position));
        }
        binding.Timeline.setBufferedPosition(player == null ? 0 : player.getBufferedPosition());
    }

    private void seekBy(long milliseconds) {
        if (player == null || !player.isCurrentMediaItemSeekable()) return;
        long duration = player.getDuration();
        // Clamps the target to zero and the duration, or only to zero when the duration is
        // unknown.
        player.seekTo(Math.max(0, Math.min(duration <= 0 ? Long.MAX_VALUE : duration,
                player.getCurrentPosition() + milliseconds)));
        showControls();
        updateProgress();
    }

    /**
     * Opens the stream picker with the labels; picking a row clears failure sets and plays it,
     * Refresh resolves again, and the dialog is placed bottom-right on the screen.
     */
    private void choose() {
        if (urls.isEmpty()) return;
        handler.removeCallbacks(hide);
        float density = getResources().getDisplayMetrics().density;
        ArrayAdapter<String> servers = new ArrayAdapter<>(new ContextThemeWrapper(this,
                R.style.PlayerStreamDialog), android.R.layout.simple_list_item_single_choice, labels) {
            @Override
            public View getView(int position, View output, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, output, parent);
                // 56 dp rows sized for TV remotes; the list height below uses the same row size.
                row.setMinHeight(Math.round(56 * density));
                row.setTextSize(18);
                row.setMaxLines(2);
                row.setEllipsize(TextUtils.TruncateAt.END);
                return row;
            }
        };
        chooser = new AlertDialog.Builder(this, R.style.PlayerStreamDialog)
                .setTitle("Servers")
                .setSingleChoiceItems(servers, selected, (dialog, index) -> {
                    dialog.dismiss();
                    failed.clear();
                    reconnected.clear();
                    paused = false;
                    play(index);
                })
                .setNeutralButton("Refresh", (dialog, button) -> {
                    dialog.dismiss();
                    resolve();
                })
                .setNegativeButton("Close", (dialog, button) -> {
                    dialog.dismiss();
                    binding.Streams.requestFocus();
                })
                .create();
        chooser.setOnDismissListener(dialog -> {
            chooser = null;
            binding.Streams.requestFocus();
            scheduleHide();
        });
        chooser.show();
        Window window = chooser.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(R.drawable.player_panel);
            window.setDimAmount(0.18f);
            window.setGravity(Gravity.BOTTOM | Gravity.END);
            WindowManager.LayoutParams layout = window.getAttributes();
            layout.x = Math.round(48 * density);
            layout.y = Math.round(32 * density);
            // Width is 400 dp unless the screen is narrower, leaving 48 dp on each side.
            layout.width = Math.min(Math.round(400 * density),
                    getResources().getDisplayMetrics().widthPixels - Math.round(96 * density));
            window.setAttributes(layout);
        }
        ViewGroup.LayoutParams size = chooser.getListView().getLayoutParams();
        // Shows up to four rows: with 6 labels at density 2 the list is 4 × 56 × 2 = 448 px high.
        size.height = Math.round(Math.min(labels.size(), 4) * 56 * density);
        chooser.getListView().setLayoutParams(size);
        chooser.getListView().setSelector(R.drawable.player_list_focus);
        // Buttons are only styled after show, since getButton returns them only once the dialog
        // has been created.
        for (int action : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button button = chooser.getButton(action);
            button.setBackgroundTintList(null);
            button.setBackgroundResource(R.drawable.player_button);
            button.setTextColor(ContextCompat.getColorStateList(this, R.color.player_button_text));
            button.setAllCaps(false);
            button.setMinHeight(Math.round(56 * density));
        }
        chooser.getListView().setSelection(selected);
        chooser.getListView().requestFocus();
    }

    /**
     * Enables or hides the playback buttons; Previous and Next need at least two streams, Retry is
     * always hidden here, and nothing is enabled in external mode.
     */
    private void controls(boolean enabled) {
        enabled = enabled && !externalPlayback;
        if (externalPlayback) binding.PlaybackActions.setVisibility(View.GONE);
        boolean retryFocused = binding.Retry.hasFocus();
        binding.Previous.setEnabled(enabled && urls.size() > 1);
        binding.Next.setEnabled(enabled && urls.size() > 1);
        binding.Previous.setVisibility(enabled && urls.size() > 1 ? View.VISIBLE : View.GONE);
        binding.Next.setVisibility(enabled && urls.size() > 1 ? View.VISIBLE : View.GONE);
        binding.Streams.setEnabled(enabled);
        binding.PlayPause.setEnabled(enabled);
        binding.Streams.setVisibility(enabled ? View.VISIBLE : View.GONE);
        binding.PlayPause.setVisibility(enabled ? View.VISIBLE : View.GONE);
        binding.Retry.setEnabled(enabled);
        binding.Retry.setVisibility(View.GONE);
        updateProgress();
        // Retry is hidden above, so its focus moves to PlayPause.
        if (enabled && retryFocused) binding.PlayPause.requestFocus();
        showControls();
    }

    /**
     * Shows an error with Retry as the only action and focuses it; the playback action row is
     * shown in external mode too so Retry is reachable.
     */
    private void error(String message) {
        if (externalPlayback) binding.PlaybackActions.setVisibility(View.VISIBLE);
        binding.PlayPause.setEnabled(false);
        binding.PlayPause.setVisibility(View.GONE);
        binding.Retry.setEnabled(true);
        binding.Retry.setVisibility(View.VISIBLE);
        updateProgress();
        binding.Status.setText(message);
        feedback("Unable to play", message, false);
        binding.Retry.requestFocus();
    }

    private void showControls() {
        binding.Controls.setVisibility(View.VISIBLE);
        updateProgress();
        handler.removeCallbacks(progress);
        // The 500 ms progress loop runs only with a player and stops by itself once controls hide.
        if (foreground && player != null) handler.postDelayed(progress, 500);
        scheduleHide();
    }

    private void scheduleHide() {
        handler.removeCallbacks(hide);
        // Auto-hide is not armed while an interstitial is showing.
        if (!interstitialVisible) handler.postDelayed(hide, 6_000);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key releases go to the default handling; only key presses trigger the media key actions.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event);
        int keyCode = event.getKeyCode();
        // Media keys are consumed even when their button is disabled, so they never reach the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            if (binding.Rewind.isEnabled()) binding.Rewind.performClick();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            if (binding.Forward.isEnabled()) binding.Forward.performClick();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (binding.PlayPause.isEnabled()) binding.PlayPause.performClick();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            boolean play = keyCode == KeyEvent.KEYCODE_MEDIA_PLAY;
            // Play and Pause keys only toggle when the player is not already in the requested
            // state.
            if (player != null && binding.PlayPause.isEnabled() && player.getPlayWhenReady() != play) {
                binding.PlayPause.performClick();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT || keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
            if (binding.Next.isEnabled()) binding.Next.performClick();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            if (binding.Previous.isEnabled()) binding.Previous.performClick();
            return true;
        }
        // The D-pad range runs from UP through CENTER; when controls were hidden the first press
        // only shows them and focuses PlayPause or Retry, so it does not also move focus or click.
        if (keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_CENTER) {
            boolean wasVisible = binding.Controls.getVisibility() == View.VISIBLE;
            showControls();
            if (!wasVisible) {
                (binding.PlayPause.isEnabled() ? binding.PlayPause : binding.Retry).requestFocus();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Cancels every player timer and releases the player and its media session; player is set to
     * null before release so the listener ignores any late events.
     */
    private void releasePlayer() {
        handler.removeCallbacks(stalled);
        handler.removeCallbacks(stable);
        handler.removeCallbacks(reconnect);
        handler.removeCallbacks(progress);
        scrubbing = false;
        if (binding != null) binding.Player.setKeepScreenOn(false);
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        if (player == null) return;
        ExoPlayer current = player;
        player = null;
        binding.Player.setPlayer(null);
        current.release();
    }

    /**
     * On HDMI disconnect seekable on-demand content is stopped at its saved position and waits for
     * the user; anything else, such as live, closes the activity.
     */
    private void onHdmiDisconnected() {
        paused = true;
        handler.removeCallbacks(reconnect);
        reconnectPending = false;
        if (player != null && !player.isCurrentMediaItemLive()
                && player.isCurrentMediaItemSeekable()) {
            rememberPosition();
            player.pause();
            player.stop();
            showControls();
        } else finish();
    }

    /**
     * Cancels all in-flight work: raises generation so pending callbacks are ignored, cancels
     * fetches, handler posts and extractors, and releases the player.
     */
    private void stopWork() {
        reconnectPending = false;
        generation++;
        DataFetcher.cancel(this);
        handler.removeCallbacksAndMessages(null);
        // Iterates over a copy so cancel can run while the list is still held.
        for (StreamExtractor extractor : new ArrayList<>(extractors)) extractor.cancel();
        extractors.clear();
        releasePlayer();
    }

    @Override
    protected void onStop() {
        foreground = false;
        if (hdmiMonitor != null) {
            hdmiMonitor.close();
            hdmiMonitor = null;
        }
        // The position is saved before stopWork releases the player, so onStart can resume there.
        rememberPosition();
        if (chooser != null) chooser.dismiss();
        stopWork();
        super.onStop();
    }

    /**
     * Fired by the stall watchdog after 30 s of buffering; the failure is treated as
     * reconnectable.
     */
    private final Runnable stalled = () -> failStream("The stream stopped responding", true);
    private final Runnable stable = () -> {
        failed.clear();
        reconnected.clear();
    };
    /**
     * Retries the selected stream at the saved position only if the activity is still visible, no
     * interstitial is showing and the reconnect was not cancelled.
     */
    private final Runnable reconnect = () -> {
        if (foreground && !interstitialVisible && reconnectPending) {
            reconnectPending = false;
            play(selected, resumePosition);
        }
    };
    /**
     * Hides controls only while playing, with no picker open, no scrubbing, no interstitial and
     * accessibility services off, so controls stay reachable in those cases.
     */
    private final Runnable hide = () -> {
        AccessibilityManager accessibility = (AccessibilityManager) getSystemService(
                Context.ACCESSIBILITY_SERVICE);
        if (player != null && player.isPlaying() && chooser == null && !scrubbing
                && !interstitialVisible && (accessibility == null || !accessibility.isEnabled())) {
            binding.Controls.setVisibility(View.GONE);
        }
    };

    /**
     * Refreshes the timeline every 500 ms and stops as soon as the player is gone, the activity
     * stops or the controls hide.
     */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (!foreground || player == null || binding.Controls.getVisibility() != View.VISIBLE) return;
            updateProgress();
            handler.postDelayed(this, 500);
        }
    };
}
