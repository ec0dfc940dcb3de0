/*
 * Turns a provider event page into one or more labelled HLS manifest URLs. resolveAll fetches the
 * event page through get, and playersFromPage picks out the active player iframe plus up to three
 * alternate server pages. Each player page is then fetched and handed to streamFromPage, which
 * extracts the manifest URL and checks it. One deadline field, restarted by each resolveAll call,
 * bounds every connect and read. The connection in flight is published in a field so that cancel,
 * called from another thread, can reach it; the static parsing and URL checks keep no state.
 */
package com.caldeza.fihappkolchi.playback.voltra;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TheTVApp event pages expose a player iframe and an HLS source embedded in the
 * player page JavaScript. Hosts, paths and page sizes are checked strictly and
 * extraction is bounded in time.
 */
public final class TheTvAppStreamResolver {
    /**
     * Scheme and host of player pages; alternate server URLs are built from it, and Result reports
     * it as referer and origin.
     */
    private static final String PLAYER_ORIGIN = "https://gooz.aapmains.net";
    private static final String USER_AGENT =
        "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) " +
        "Chrome/147.0.0.0 Mobile Safari/537.36";
    /**
     * Thirty seconds in nanoseconds: the whole budget for one resolveAll call, measured against
     * System.nanoTime.
     */
    private static final long TIMEOUT_NANOS = 30_000_000_000L;
    /**
     * Byte caps on response bodies; get rejects a page once the next chunk would pass the cap, and
     * the parsers reject strings longer than the same number of chars.
     */
    private static final int MAX_EVENT_BYTES = 2 * 1024 * 1024;
    private static final int MAX_PLAYER_BYTES = 512 * 1024;
    /**
     * Numeric ID of 1 to 12 digits as group 1, optional trailing slash; used with matches, so the
     * whole path must fit, e.g. /new-stream-embed/42/ yields ID 42.
     */
    private static final Pattern PLAYER_PATH =
        Pattern.compile("/new-stream-embed/([0-9]{1,12})/?");
    /**
     * Attribute text cannot contain '>' and is capped at 8192 chars, so one malformed tag cannot
     * make a match run across the page.
     */
    private static final Pattern IFRAME =
        Pattern.compile("<iframe\\b([^>]{0,8192})>", Pattern.CASE_INSENSITIVE);
    /**
     * Only a div whose body is plain text of up to 128 chars matches; group 1 holds the attributes
     * and group 2 the visible label.
     */
    private static final Pattern BUTTON = Pattern.compile(
        "<div\\b([^>]{0,8192})>([^<]{0,128})</div\\s*>", Pattern.CASE_INSENSITIVE
    );
    /**
     * Detects the script that sets the player iframe's src to the player base path plus streamId;
     * the backreferences require matching quote pairs. Alternate servers are offered only when
     * this is found.
     */
    private static final Pattern SWITCH = Pattern.compile(
        "document\\.getElementById\\(\\s*(['\"])cx-iframe\\1\\s*\\)\\.src" +
        "\\s*=\\s*(['\"])(https://gooz\\.aapmains\\.net/new-stream-embed/)" +
        "\\2\\s*\\+\\s*streamId\\b"
    );
    /**
     * Group 2 is the quoted value of a const source assignment, which may not contain either quote
     * char.
     */
    private static final Pattern PLAIN_SOURCE = Pattern.compile(
        "\\bconst\\s+source\\s*=\\s*(['\"])([^'\"]{1,8192})\\1\\s*;"
    );
    /**
     * The cap of 10924 base64 chars plus padding keeps the decoded text close to the 8192-char
     * limit that httpsUrl enforces.
     */
    private static final Pattern ENCODED_SOURCE = Pattern.compile(
        "\\bsource\\s*:\\s*window\\.atob\\s*\\(\\s*(['\"])" +
        "([A-Za-z0-9+/]{1,10924}={0,2})\\1\\s*\\)"
    );

    /**
     * Set by get before each request and cleared in its finally block; volatile so cancel on
     * another thread sees the current request.
     */
    private volatile HttpURLConnection connection;
    /**
     * Nothing in this class clears the flag again, so after cancel every later call on this
     * instance fails at its first checkCancelled.
     */
    private volatile boolean cancelled;
    /**
     * Absolute System.nanoTime limit; set in resolveAll and afterwards only ever lowered.
     */
    private long deadline;

    /**
     * Results are keyed by manifest URL, so two servers returning the same manifest give one
     * Result, with the first label kept. A single player failure is remembered and skipped; only
     * when nothing resolved is an IOException thrown, with the last failure as cause. Order is
     * server order, active player first.
     */
    public List<Result> resolveAll(String eventUrl, Map<String, String> eventHeaders)
    throws IOException {
        checkCancelled();
        // Validated before the deadline starts, so a bad URL fails with no network traffic.
        URI eventUri = eventPage(eventUrl);
        deadline = System.nanoTime() + TIMEOUT_NANOS;
        Page event = get(
            eventUri, eventUri, eventHeaders, MAX_EVENT_BYTES, false
        );
        // The final URL after redirects is passed, so relative iframe sources resolve against the
        // page actually served.
        List<PlayerPage> players =
            playersFromPage(event.url.toString(), event.body);
        LinkedHashMap<String, Result> results = new LinkedHashMap<>();
        IOException lastFailure = null;
        for (PlayerPage player : players) {
            // No new player fetch starts once the budget is spent; streams already collected are
            // still returned.
            if (System.nanoTime() >= deadline) break;
            try {
                Page playerPage = get(
                    httpsUrl(player.url), event.url, eventHeaders,
                    MAX_PLAYER_BYTES, true
                );
                Result result = streamFromPage(
                    playerPage.url.toString(), playerPage.body, player.label
                );
                // After the first resolved stream, the remaining servers only
                // get a short extra budget.
                if (results.isEmpty()) {
                    // Example: first stream found 10 s into a 30 s budget moves the deadline to 14
                    // s; found at 28 s, min keeps it at 30 s.
                    deadline = Math.min(
                        deadline, System.nanoTime() + 4_000_000_000L
                    );
                }
                results.putIfAbsent(result.url, result);
            } catch (IOException failure) {
                lastFailure = failure;
                // A failure caused by cancel or interruption escapes here as
                // InterruptedIOException instead of being treated as one bad server.
                checkCancelled();
            }
        }
        // A cancel during the last player fetch must not return a partial list.
        checkCancelled();
        if (results.isEmpty()) {
            throw new IOException(
                "No supported TheTVApp stream is available", lastFailure
            );
        }
        return new ArrayList<>(results.values());
    }

    /**
     * Sets the flag before touching the connection, so the loops stop at their next checkCancelled
     * even when no request is open.
     */
    public void cancel() {
        cancelled = true;
        HttpConnectionCleanup.cancel(connection);
    }

    /**
     * Thread interruption counts the same as cancel, without clearing the interrupt status.
     */
    private void checkCancelled() throws InterruptedIOException {
        if (
            cancelled || Thread.currentThread().isInterrupted()
        ) throw new InterruptedIOException("TheTVApp extraction cancelled");
    }

    /**
     * Example: 30 s left gives 12000 ms; 3.5 s left gives 3500. Integer division turns under 1 ms
     * into 0, which throws instead of being passed on, since HttpURLConnection treats a timeout of
     * 0 as infinite.
     */
    private int remainingTimeout() throws IOException {
        checkCancelled();
        long remainingMillis = (deadline - System.nanoTime()) / 1_000_000L;
        if (remainingMillis <= 0) {
            throw new SocketTimeoutException("TheTVApp extraction timed out");
        }
        return (int) Math.min(12_000L, remainingMillis);
    }

    /**
     * Follows at most two redirects by hand; the loop runs three times and the third response must
     * not be a redirect. The body is read under maxBytes and decoded as strict UTF-8; malformed
     * bytes throw a CharacterCodingException, which is an IOException.
     */
    private Page get(
        URI startUri,
        URI referrerUri,
        Map<String, String> requestHeaders,
        int maxBytes,
        boolean playerPage
    ) throws IOException {
        URI current = startUri;
        for (int redirects = 0; redirects <= 2; redirects += 1) {
            HttpURLConnection urlConnection =
                (HttpURLConnection) current.toURL().openConnection();
            // Published before connecting, so cancel can reach the request during connect as well
            // as during reads.
            connection = urlConnection;
            try {
                urlConnection.setConnectTimeout(remainingTimeout());
                urlConnection.setReadTimeout(remainingTimeout());
                // Each hop is handled by this loop so redirectedUrl can check it.
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setUseCaches(false);
                // Headers are rebuilt for every hop from the URL being contacted, so
                // host-dependent Referer and copied headers follow redirects.
                for (Map.Entry<String, String> entry : requestHeaders(
                        referrerUri.toString(), current.toString(), requestHeaders
                    ).entrySet()) {
                    urlConnection.setRequestProperty(
                        entry.getKey(), entry.getValue()
                    );
                }
                int status = urlConnection.getResponseCode();
                if (
                    status == 301 || status == 302 || status == 303
                        || status == 307 || status == 308
                ) {
                    String location = urlConnection.getHeaderField("Location");
                    // redirects == 2 means the third response, when no further hop is allowed.
                    if (location == null || redirects == 2) {
                        throw new IOException("Invalid TheTVApp redirect");
                    }
                    // Resolved against the current hop but checked against startUri, so a chain
                    // cannot drift to another host or player ID.
                    current = redirectedUrl(
                        startUri.toString(), current.toString(), location,
                        playerPage
                    );
                    continue;
                }
                if (status != 200) {
                    throw new IOException("TheTVApp returned HTTP " + status);
                }
                try (InputStream stream = urlConnection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    for (;;) {
                        // Refreshed before every read, so a slow trickle of data still ends at the
                        // overall deadline.
                        urlConnection.setReadTimeout(remainingTimeout());
                        int count = stream.read(buffer);
                        if (count == -1) break;
                        // Subtraction avoids int overflow. Example with the 2 MiB cap: after
                        // 2,093,000 bytes only 4,152 remain, so an 8192-byte chunk is rejected.
                        if (count > maxBytes - output.size()) {
                            throw new IOException("TheTVApp page is too large");
                        }
                        output.write(buffer, 0, count);
                    }
                    checkCancelled();
                    String body = StandardCharsets.UTF_8.newDecoder()
                        .decode(ByteBuffer.wrap(output.toByteArray()))
                        .toString();
                    return new Page(current, body);
                }
            } finally {
                // Runs on return, on throw and on continue to the next hop.
                urlConnection.disconnect();
                connection = null;
            }
        }
        throw new IOException("Too many TheTVApp redirects");
    }

    /**
     * The iframes with id cx-iframe set the active player URL, and all of them must agree. The
     * stream buttons are then gathered as stream ID to label, and the active player comes first,
     * followed by up to three alternates.
     */
    static List<PlayerPage> playersFromPage(String eventUrl, String html)
    throws IOException {
        URI eventUri = eventPage(eventUrl);
        if (html == null || html.length() > MAX_EVENT_BYTES) {
            throw new IOException("Invalid TheTVApp event page");
        }
        String activeUrl = null;
        Matcher frames = IFRAME.matcher(html);
        while (frames.find()) {
            // attribute returns an empty string when absent, so iframes without this id are
            // skipped.
            if (!"cx-iframe".equals(attribute(frames.group(1), "id"))) continue;
            String rawSource = attribute(frames.group(1), "src");
            String resolved;
            try {
                // Relative sources resolve against the event URL; URI.resolve reports bad syntax
                // as IllegalArgumentException.
                resolved = eventUri.resolve(rawSource).toString();
            } catch (IllegalArgumentException badFrame) {
                throw new IOException("Invalid TheTVApp iframe", badFrame);
            }
            if (
                !isPlayerPageUrl(resolved)
                    || activeUrl != null && !activeUrl.equals(resolved)
            ) throw new IOException("Invalid TheTVApp player frame");
            activeUrl = resolved;
        }
        if (activeUrl == null) {
            throw new IOException("TheTVApp player frame is missing");
        }

        LinkedHashMap<String, String> servers = new LinkedHashMap<>();
        Matcher buttons = BUTTON.matcher(html);
        while (buttons.find()) {
            String id = attribute(buttons.group(1), "id");
            // String.matches needs the whole id to fit; e.g. stream-btn-7 gives stream ID 7.
            if (!id.matches("stream-btn-[0-9]{1,12}")) continue;
            String streamId = id.substring("stream-btn-".length());
            String onClick = attribute(buttons.group(1), "onclick");
            // The onclick must call changeStream with the button's own ID, optionally followed by
            // a semicolon; a handler naming another ID makes the button ignored.
            Pattern valid = Pattern.compile(
                "\\s*window\\.changeStream\\(\\s*" +
                Pattern.quote(streamId) + "\\s*\\)\\s*;?\\s*"
            );
            if (!valid.matcher(onClick).matches()) continue;
            String label = buttons.group(2).trim();
            // Example: a blank label when two servers are already stored becomes "Server 3".
            if (label.isEmpty()) label = "Server " + (servers.size() + 1);
            servers.putIfAbsent(streamId, label);
            // Scanning stops after 32 distinct stream IDs.
            if (servers.size() == 32) break;
        }
        // The active player's ID is looked up among the buttons to give it a label.
        String activeId = playerId(httpsUrl(activeUrl));
        ArrayList<PlayerPage> players = new ArrayList<>();
        players.add(
            new PlayerPage(servers.getOrDefault(activeId, "Server 1"), activeUrl)
        );
        if (SWITCH.matcher(html).find()) {
            for (Map.Entry<String, String> server : servers.entrySet()) {
                if (server.getKey().equals(activeId)) continue;
                players.add(new PlayerPage(
                    server.getValue(), PLAYER_ORIGIN + "/new-stream-embed/" +
                    server.getKey()
                ));
                // At most four pages in all: the active one plus three alternates.
                if (players.size() == 4) break;
            }
        }
        return players;
    }

    /**
     * Every plain and every base64 source on the page must give the same manifest, whose path must
     * carry the player's own ID; the first value is not simply taken.
     */
    static Result streamFromPage(
        String playerUrl,
        String javascript,
        String label
    ) throws IOException {
        if (!isPlayerPageUrl(playerUrl)
            || javascript == null
            || javascript.length() > MAX_PLAYER_BYTES) {
            throw new IOException("Invalid TheTVApp player page");
        }
        URI playerUri = httpsUrl(playerUrl);
        String source = null;
        Matcher plain = PLAIN_SOURCE.matcher(javascript);
        while (plain.find()) {
            source = matchingSource(playerUri, source, plain.group(2));
        }
        Matcher encoded = ENCODED_SOURCE.matcher(javascript);
        while (encoded.find()) {
            try {
                // Android Base64 reports bad input as IllegalArgumentException; the decoded bytes
                // must also be valid UTF-8.
                String decoded = StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(
                        Base64.decode(encoded.group(2), Base64.NO_WRAP)
                    ))
                    .toString();
                source = matchingSource(playerUri, source, decoded);
            } catch (IllegalArgumentException invalidBase64) {
                throw new IOException(
                    "Invalid TheTVApp source encoding", invalidBase64
                );
            }
        }
        // Null only when neither pattern matched anywhere.
        if (source == null) {
            throw new IOException("TheTVApp stream source is missing");
        }
        return new Result(label, source);
    }

    /**
     * Undoes escaped slashes and &amp; before checking. Example: for player ID 42 the manifest
     * path must be exactly /playlist/42/load-playlist.
     */
    private static String matchingSource(
        URI playerUri,
        String previous,
        String rawCandidate
    ) throws IOException {
        String candidate = rawCandidate
            .replace("\\/", "/")
            .replace("&amp;", "&");
        URI manifestUri = httpsUrl(candidate);
        if (
            !isManifestUrl(candidate)
                || !manifestUri.getRawPath().equals(
                    "/playlist/" + playerId(playerUri) + "/load-playlist"
                )
                || previous != null && !previous.equals(candidate)
        ) throw new IOException("Invalid TheTVApp manifest");
        return candidate;
    }

    /**
     * The Location is resolved against the current hop and parsed again as HTTPS, so it cannot
     * downgrade or carry user info or a fragment. It must keep the original host; a player page
     * must keep its player ID, e.g. 42 redirecting to 43 is rejected, and an event page must stay
     * an event page.
     */
    static URI redirectedUrl(
        String originalUrl,
        String currentUrl,
        String location,
        boolean playerPage
    ) throws IOException {
        URI original = httpsUrl(originalUrl);
        URI target;
        try {
            target = httpsUrl(
                httpsUrl(currentUrl).resolve(location).toString()
            );
        } catch (IllegalArgumentException badLocation) {
            throw new IOException("Invalid TheTVApp redirect", badLocation);
        }
        if (
            !original.getHost().equalsIgnoreCase(target.getHost())
                || playerPage
                    && (
                        !isPlayerPageUrl(target.toString())
                            || !playerId(original).equals(playerId(target))
                    )
                || !playerPage && !isEventPageUrl(target.toString())
        ) throw new IOException("Unsupported TheTVApp redirect");
        return target;
    }

    /**
     * On the same host, the full event URL is sent as Referer and every caller header is copied.
     * On another host, Referer is cut to the event site root and only User-Agent, Accept and
     * Accept-Language pass. Accept-Encoding is set last, so the caller cannot override it, and
     * identity keeps the byte cap counting actual page bytes.
     */
    static Map<String, String> requestHeaders(
        String eventUrl,
        String playerUrl,
        Map<String, String> eventHeaders
    ) throws IOException {
        URI eventUri = eventPage(eventUrl);
        URI playerUri = httpsUrl(playerUrl);
        boolean sameHost = eventUri.getHost().equalsIgnoreCase(
            playerUri.getHost()
        );
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        headers.put("User-Agent", USER_AGENT);
        headers.put("Accept", "*/*");
        String referer = sameHost
            ? eventUri.toString()
            : "https://" + eventUri.getHost() + "/";
        headers.put("Referer", referer);
        headers.put("Origin", "https://" + eventUri.getHost());
        // Entries with a null or blank name or a null value are skipped.
        if (eventHeaders != null) {
            for (Map.Entry<String, String> entry : eventHeaders.entrySet()) {
                String name = entry.getKey();
                if (
                    name == null || name.trim().isEmpty() || entry.getValue()
                        == null
                ) {
                    continue;
                }
                if (
                    sameHost
                        || "User-Agent".equalsIgnoreCase(name)
                        || "Accept".equalsIgnoreCase(name)
                        || "Accept-Language".equalsIgnoreCase(name)
                ) putHeader(headers, name, entry.getValue());
            }
        }
        putHeader(headers, "Accept-Encoding", "identity");
        return headers;
    }

    /**
     * Checks the host only; any path passes, unlike isEventPageUrl.
     */
    public static boolean isProviderUrl(String url) {
        try {
            return "thetvapp.plus" .equalsIgnoreCase(
                httpsUrl(url).getHost()
            );
        } catch (IOException invalid) {
            return false;
        }
    }

    public static boolean isEventPageUrl(String url) {
        try {
            eventPage(url);
            return true;
        } catch (IOException invalid) {
            return false;
        }
    }

    /**
     * A missing raw path is tested as an empty string, which never matches.
     */
    public static boolean isPlayerPageUrl(String url) {
        try {
            URI uri = httpsUrl(url);
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            return "gooz.aapmains.net".equalsIgnoreCase(uri.getHost())
                && PLAYER_PATH.matcher(path).matches();
        } catch (IOException invalid) {
            return false;
        }
    }

    /**
     * Only host and path are checked, so a query string is allowed.
     */
    public static boolean isManifestUrl(String url) {
        try {
            URI uri = httpsUrl(url);
            return "chatgpt.hereisman.net".equalsIgnoreCase(uri.getHost())
                && uri.getRawPath() != null
                && uri.getRawPath().matches("/playlist/[0-9]{1,12}/load-playlist");
        } catch (IOException invalid) {
            return false;
        }
    }

    /**
     * The name must follow the start or whitespace, so data-id never matches id. Only quoted
     * values match; an unquoted or absent attribute gives an empty string, and only the first
     * occurrence counts.
     */
    private static String attribute(String tag, String wantedName) {
        Pattern pattern = Pattern.compile(
            "(?:^|\\s)" + Pattern.quote(wantedName) +
            "\\s*=\\s*(['\"])([^'\"]*)\\1",
            Pattern.CASE_INSENSITIVE
        );
        Matcher matcher = pattern.matcher(tag);
        return matcher.find()
            ? matcher.group(2).replace("&amp;", "&")
            : "";
    }

    /**
     * Throws unless the whole path is a player path.
     */
    private static String playerId(URI uri) throws IOException {
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        Matcher matcher = PLAYER_PATH.matcher(path);
        if (!matcher.matches()) {
            throw new IOException("Invalid TheTVApp player ID");
        }
        return matcher.group(1);
    }

    /**
     * Two path shapes are accepted: tv-live with two name segments and a number, or live with two
     * name segments, each with an optional trailing slash. The host must match exactly, so
     * subdomains are rejected.
     */
    private static URI eventPage(String url) throws IOException {
        URI uri = httpsUrl(url);
        String path = uri.getRawPath();
        if (
            "thetvapp.plus".equalsIgnoreCase(uri.getHost())
                && path != null
                && path.matches(
                    "/(?:tv-live/[A-Za-z0-9_-]{1,80}/[A-Za-z0-9_-]{1,240}/[0-9]{1,20}|live/[A-Za-z0-9_-]{1,80}/[A-Za-z0-9_-]{1,240})/?"
                )
        ) return uri;
        throw new IOException("Invalid TheTVApp event URL");
    }

    /**
     * Requires HTTPS, a host, no user info, no fragment and the default port, written or implied;
     * over 8192 chars or null is rejected before parsing.
     */
    private static URI httpsUrl(String url) throws IOException {
        try {
            if (url == null || url.length() > 8192) {
                throw new IOException("Invalid TheTVApp URL");
            }
            URI uri = new URI(url);
            if (
                "https".equalsIgnoreCase(uri.getScheme())
                    && uri.getHost() != null
                    && uri.getRawUserInfo() == null
                    && uri.getRawFragment() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)
            ) return uri;
            throw new IOException("Invalid TheTVApp HTTPS URL");
        } catch (URISyntaxException badUrl) {
            throw new IOException("Invalid TheTVApp HTTPS URL", badUrl);
        }
    }

    /**
     * Header names compare without case, so a caller's "user-agent" replaces the default instead
     * of sitting beside it; the replaced entry moves to the end of the map.
     */
    private static void putHeader(
        Map<String, String> headers,
        String name,
        String value
    ) {
        headers.keySet().removeIf(key -> key.equalsIgnoreCase(name));
        headers.put(name, value);
    }

    /**
     * The URL is a string and is parsed again by httpsUrl before it is fetched.
     */
    static final class PlayerPage {
        final String label;
        final String url;

        PlayerPage(String label, String url) {
            this.label = label;
            this.url = url;
        }
    }

    /**
     * Final URI after redirects, with the decoded body.
     */
    private static final class Page {
        final URI url;
        final String body;

        Page(URI url, String body) {
            this.url = url;
            this.body = body;
        }
    }

    /**
     * Created only inside this class; Referer and Origin are always the player host, whichever
     * server produced the stream.
     */
    public static final class Result {
        private final String label;
        private final String url;

        private Result(String label, String url) {
            this.label = label;
            this.url = url;
        }

        public String getLabel() { return label; }
        public String getUrl() { return url; }
        public String getReferer() { return PLAYER_ORIGIN + "/"; }
        public String getOrigin() { return PLAYER_ORIGIN; }
    }
}
