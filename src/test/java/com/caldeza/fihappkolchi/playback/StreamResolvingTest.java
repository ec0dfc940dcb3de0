/*
 * Checks how page and media URLs become playable streams, with pages served by the local WebServer
 * fixtures registered through WebServer.put. StreamExtractor reports a list of URLs through a
 * callback and keeps per-URL request headers. TimStreamResolver and SportsStreamExtractor handle
 * particular embed kinds. PlaybackRelay either re-serves playlists from a loopback port or feeds
 * them to a media DataSource. Before each test, setUp calls Web.start and loads a server list with
 * one sports server. Tests then wait for background work by idling the main looper or by polling
 * with Web.await until the result field is set.
 */
package com.caldeza.fihappkolchi.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import com.caldeza.fihappkolchi.Servers;
import com.caldeza.fihappkolchi.Web;
import com.caldeza.fihappkolchi.config.ServerConfig;
import com.caldeza.fihappkolchi.playback.voltra.SportsStreamExtractor;
import com.caldeza.fihappkolchi.playback.voltra.TimStreamResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class StreamResolvingTest {
    /**
     * A complete HLS playlist with two four-second segments and an end tag, served wherever a test
     * needs a manifest that starts with #EXTM3U.
     */
    static final String PLAYLIST = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\nseg1.ts\n#EXTINF:4.0,\nseg2.ts\n#EXT-X-ENDLIST\n";
    private Activity activity;
    /**
     * Written by the extraction callback. Null means no result has arrived yet, and an empty list
     * means extraction ended without a stream.
     */
    private List<String> streams;

    @Before public void setUp() throws Exception {
        Web.start();
        // The sports entry with id 1 is what extract looks up as "events-1".
        Servers.load("{\"channels\":[],\"sports\":[{\"id\":1,\"name\":\"One\",\"api_url\":\"https://events.example/e.json\"}]}");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Resets streams first, so a later Web.await waits for this extraction rather than seeing the
     * previous one. Returns the extractor so a test can read its mediaHeaders.
     */
    private StreamExtractor extract(String url) {
        streams = null;
        StreamExtractor extractor = new StreamExtractor(activity, ServerConfig.get("events-1"), null);
        extractor.extract(url, found -> streams = found);
        return extractor;
    }

    /**
     * A URL already ending in .m3u8 comes back unchanged. A single idle of the main looper is
     * enough, with no Web.await.
     */
    @Test public void directMediaUrlPassesAsIs() {
        extract("https://media.example/live/index.m3u8");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("https://media.example/live/index.m3u8"), streams);
    }

    @Test public void embedPageResolvesThroughItsResolverWithHeaders() throws Exception {
        WebServer.put("streamtp.site", "global1.php", "<script>var src = \"https://streamtp.site/hls.php?ch=abc\";</script>");
        WebServer.put("streamtp.site", "hls.php", PLAYLIST);
        StreamExtractor extractor = extract("https://streamtp.site/global1.php?stream=abc");
        // Resolution runs off the main thread here, so the test polls until the callback has
        // filled streams.
        Web.await(() -> streams != null);
        assertEquals(Collections.singletonList("https://streamtp.site/hls.php?ch=abc"), streams);
        Map<String, String> headers = extractor.mediaHeaders().get(streams.get(0));
        // Referer is the full embed page URL, while Origin is only its scheme and host, with no
        // path or trailing slash.
        assertEquals("https://streamtp.site/global1.php?stream=abc", headers.get("Referer"));
        assertEquals("https://streamtp.site", headers.get("Origin"));
        // The server records the headers it received, which shows that the Referer was sent on the
        // playlist request itself and not only stored in mediaHeaders.
        assertEquals("https://streamtp.site/global1.php?stream=abc",
                WebServer.headers("streamtp.site", "/hls.php").get("Referer").get(0));
        // A Cinevid player whose stream API is missing gets its playlist from the tms variant.
        String tms = "tms/0123456789abcdef0123456789abcdef";
        // The API answers with a path starting with a slash, and the expected result shows it is
        // resolved against the API host rather than the embed page's host.
        WebServer.put("vidcdn.vip", "api/tms/chan1", "{\"streamUrl\":\"/" + tms + "\"}");
        WebServer.put("vidcdn.vip", tms, PLAYLIST);
        extract("https://cinevid.st/embed/channel/chan1");
        Web.await(() -> streams != null);
        assertEquals(Collections.singletonList("https://vidcdn.vip/" + tms), streams);
    }

    /**
     * A page no resolver recognises is loaded in a WebView added as the last child of the decor
     * view. The result is still null after 19 seconds of looper time and an empty list by 21
     * seconds, so the capture limit falls between the two.
     */
    @Test public void unknownPageEndsInAnErrorAfterTheCaptureLimit() {
        extract("https://embed.example/rs-embed/embed/abc");
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof WebView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertNull(streams);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Collections.emptyList(), streams);
    }

    @Test public void aBrokenResolverPageIsAnErrorAndCancelStopsCallbacks() throws Exception {
        // The resolver page has no stream URL in it, so extraction is expected to end with an
        // empty list rather than hang.
        WebServer.put("streamtp.site", "global2.php", "<p>no player here</p>");
        extract("https://streamtp.site/global2.php?stream=zz");
        Web.await(() -> streams != null);
        assertTrue(streams.isEmpty());
        boolean[] called = {false};
        // The FrameLayout is a container that is never attached to the activity's window.
        SportsStreamExtractor dispatcher = new SportsStreamExtractor(activity, new android.widget.FrameLayout(activity));
        dispatcher.extract(Collections.singletonList(new SportsStreamExtractor.EmbedStream("x",
                "https://streamtp.site/global2.php?stream=zz", "", "", Collections.emptyMap(), false, "devtools", "")),
                new SportsStreamExtractor.Callback() {
                    @Override public void onProgress(int current, int total, String label) { called[0] = true; }
                    @Override public void onSuccess(List<SportsStreamExtractor.ResolvedStream> found) { called[0] = true; }
                    @Override public void onError(Exception error) { called[0] = true; }
                });
        // Cancel is called straight after extract, before any looper idle, so no callback can have
        // run yet.
        dispatcher.cancel();
        // For about three seconds of wall time, each pass advances the looper one virtual second
        // and sleeps 50 ms. This lets background threads finish and their posted callbacks run,
        // and none of the three callbacks may fire.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        assertFalse(called[0]);
    }

    @Test public void timResolverFindsAndChecksItsPlaylistWithinTheDeadline() throws Exception {
        // The page writes the playlist URL with escaped slashes as in a JSON string, so the
        // resolver must turn "\/" into "/" to yield the expected URL.
        WebServer.put("ehgembxe.cfd", "chan1", "<script>player.load({file:\"https:\\/\\/media.example\\/tim\\/index.m3u8\"});</script>");
        WebServer.put("media.example", "tim/index.m3u8", PLAYLIST);
        WebServer.put("ehgembxe.cfd", "chan2", "<p>offline</p>");
        Map<String, String> headers = Collections.singletonMap("Referer", "https://ehgembxe.cfd/chan1");
        // The deadline is an absolute System.nanoTime value, here ten seconds ahead, rather than a
        // duration.
        long deadline = System.nanoTime() + 10_000_000_000L;
        assertEquals("https://media.example/tim/index.m3u8",
                new TimStreamResolver().resolve("https://ehgembxe.cfd/chan1", headers, deadline));
        // The playlist check forwards the caller's Referer to the media host.
        assertEquals("https://ehgembxe.cfd/chan1", WebServer.headers("media.example", "/tim/index.m3u8").get("Referer").get(0));
        // A page with no player URL and a URL on another host both end in IOException.
        assertThrows(IOException.class, () -> new TimStreamResolver().resolve("https://ehgembxe.cfd/chan2", headers, deadline));
        assertThrows(IOException.class, () -> new TimStreamResolver().resolve("https://other.example/chan1", headers, deadline));
        // A deadline equal to the current nanoTime has already passed when resolve runs, which
        // gives SocketTimeoutException.
        assertThrows(SocketTimeoutException.class, () -> new TimStreamResolver().resolve("https://ehgembxe.cfd/chan1", headers, System.nanoTime()));
    }

    @Test public void streamTypeNamesResolverManifestsOnly() {
        // Resolver manifest URLs are typed as HLS even without an .m3u8 suffix, and an .mp4 file
        // gets null.
        assertEquals("HLS", SportsStreamExtractor.streamType("https://sportsbite.org/rs/abc"));
        assertEquals("HLS", SportsStreamExtractor.streamType("https://streamtp.site/hls.php?ch=abc"));
        assertNull(SportsStreamExtractor.streamType("https://media.example/a.mp4"));
        // mimeType maps the same resolver URL to the HLS MIME type.
        assertEquals("application/x-mpegURL", StreamExtractor.mimeType("https://sportsbite.org/rs/abc"));
    }

    /**
     * Returns the body on a 200 response and otherwise the status code as text, so one call can be
     * compared with "502" or "404".
     */
    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection.getResponseCode() != 200) return String.valueOf(connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test public void relayServesPlaylistsThroughItselfAndBadUpstreamIs502() throws Exception {
        WebServer.put("media.example", "relay/index.m3u8", PLAYLIST);
        String url = "https://media.example/relay/index.m3u8";
        Map<String, String> headers = Collections.singletonMap("Referer", "https://embed.example/");
        // prepare takes parallel lists of URLs and headers, matched by index, and returns one
        // local URL per entry.
        List<String> local = PlaybackRelay.prepare(activity, Arrays.asList(url, url), Arrays.asList(headers, headers));
        assertTrue(local.get(0).startsWith("http://127.0.0.1:"));
        String playlist = get(local.get(0));
        assertTrue(playlist, playlist.startsWith("#EXTM3U"));
        String base = local.get(0).substring(0, local.get(0).indexOf('/', "http://127.0.0.1:".length()) + 1);
        // Every non-comment, non-empty playlist line must be rewritten to go through the relay as
        // well.
        for (String line : playlist.split("\n"))
            if (!line.startsWith("#") && !line.isEmpty()) assertTrue(line, line.startsWith(base));
        assertEquals("https://embed.example/", WebServer.headers("media.example", "/relay/index.m3u8").get("Referer").get(0));
        String plainMissing = url + "x";
        // The first entry is an unregistered resolver manifest, which the relay answers with 502.
        // The plain missing playlist gets the upstream 404 passed through.
        List<String> missing = PlaybackRelay.prepare(activity, Arrays.asList("https://sportsbite.org/rs/gone", plainMissing, plainMissing),
                Arrays.asList(headers, headers, headers));
        assertEquals("502", get(missing.get(0)));
        assertEquals("404", get(missing.get(1)));
        // Stops the relay tied to this activity, so it does not outlive the test.
        PlaybackRelay.stop(activity);
    }

    @Test public void mediaFactoryReadsAResolverManifestThroughItsDataSource() throws Exception {
        WebServer.put("sportsbite.org", "rs/abc", PLAYLIST);
        // The factory's DataSource fetches the resolver manifest with the given Referer.
        DataSource source = PlaybackRelay.mediaFactory("https://sportsbite.org/rs/abc",
                Collections.singletonMap("Referer", "https://sportsbite.org/rs-embed/embed/abc")).createDataSource();
        source.open(new DataSpec.Builder().setUri(Uri.parse("https://sportsbite.org/rs/abc")).build());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) out.write(buffer, 0, read);
        source.close();
        assertEquals(PLAYLIST, out.toString("UTF-8"));
        assertNotNull(WebServer.headers("sportsbite.org", "/rs/abc").get("Referer"));
    }
}
