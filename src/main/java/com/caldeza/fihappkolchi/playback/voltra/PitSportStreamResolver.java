/*
 * Resolves a sports event page on the provider's site into up to four playable HLS stream URLs,
 * each paired with the HTTP headers needed to fetch it. resolveAll validates the event URL and
 * calls the program's play API. playersFromResponse turns that JSON into ranked player pages. For
 * each player, the embed id is posted to the watch endpoint, streamFromResponse extracts the
 * manifest URL, and the manifest is downloaded and validated. resolvePlayer runs the same
 * watch-and-validate steps for one player URL of the alternate form. All network I/O goes through
 * request, which shares the instance's deadline and current connection with cancel.
 */
package com.caldeza.fihappkolchi.playback.voltra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PitSportStreamResolver {
    /**
     * Origin that must appear in allowedOrigins and on every accepted video entry; isPlayerPageUrl
     * checks its host, and watch and manifest requests from event pages send it as Origin.
     */
    private static final String PLAYER_ORIGIN = "https://embdlol.st";
    private static final String WATCH_URL = "https://api.embdlol.st/watch";
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 "
                    + "(KHTML, like Gecko) Chrome/147.0.0.0 Mobile Safari/537.36";
    /**
     * Caps bytes read in request and characters accepted by responseObject; 256 KiB is 262,144.
     */
    private static final int MAX_RESPONSE_BYTES = 256 * 1024;
    /**
     * Budget of 20 seconds, turned into an absolute deadline at the start of each public resolve
     * call.
     */
    private static final long TIMEOUT_NANOS = 20_000_000_000L;
    /**
     * Group 1 captures the numeric program id (1 to 12 digits), used for the play API URL and the
     * program check.
     */
    private static final Pattern EVENT_PATH = Pattern.compile(
            "/programs/([0-9]{1,12})/play/?");
    private static final Pattern PLAYER_PATH =
            Pattern.compile("/embed/[A-Za-z0-9_-]{1,128}/?");
    /**
     * Alternate player path: /embed/ followed by a UUID-shaped hex id of 8-4-4-4-12 digits.
     */
    private static final Pattern REAL_EMBEDS_PATH = Pattern.compile(
            "/embed/[a-fA-F0-9]{8}(?:-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}");
    /**
     * Manifest path: a token segment, a channel id in parentheses, then index.m3u8; isManifestUrl
     * also forbids a query.
     */
    private static final Pattern MEDIA_PATH = Pattern.compile(
            "/hmk/[A-Za-z0-9._~=-]{1,8192}/out/v1/channel\\([A-Za-z0-9_-]{1,128}\\)/index\\.m3u8");

    /**
     * Set by cancel from another thread; volatile so checkCancelled sees it while a request runs.
     */
    private volatile boolean cancelled;
    /**
     * Connection currently open in request, published so cancel can abort it; null between
     * requests.
     */
    private volatile HttpURLConnection connection;
    /**
     * Absolute System.nanoTime deadline, reset by each public resolve call and read by
     * remainingTimeout.
     */
    private long deadline;

    /**
     * Returns each distinct working stream in player order; a failing player is skipped, and only
     * the last failure is rethrown if none succeeds.
     */
    public List<Result> resolveAll(String eventUrl, Map<String, String> cookieHeaders)
            throws IOException {
        checkCancelled();
        URI event = eventPage(eventUrl);
        deadline = System.nanoTime() + TIMEOUT_NANOS;
        // For example, an event path /programs/123/play?embed=7 gives /api/v1/programs/123/play on
        // the same host; the query is not forwarded.
        String playUrl = "https://" + event.getHost()
                + "/api/v1/programs/" + programId(event) + "/play";
        Map<String, String> apiHeaders = requestHeaders(
                eventUrl, playUrl, cookieHeaders);
        List<PlayerPage> candidates = playersFromResponse(
                eventUrl, request(playUrl, apiHeaders, null, "program request"));

        LinkedHashMap<String, Result> results = new LinkedHashMap<>();
        IOException failure = null;
        for (PlayerPage player : candidates) {
            // Checked before each player, so a spent deadline ends the loop instead of timing out
            // every remaining player.
            if (System.nanoTime() >= deadline) break;
            try {
                // Drops one trailing slash and the /embed/ prefix, so /embed/abc/ gives abc;
                // getPath also ignores a tile=side query.
                String watchId = httpsUrl(player.url).getPath()
                        .replaceAll("/$", "").substring("/embed/".length());
                JSONObject watchBody = new JSONObject().put("watchId", watchId);
                String requestUrl = WATCH_URL;
                Map<String, String> watchHeaders = requestHeaders(
                        eventUrl, requestUrl, cookieHeaders);
                // POSTs {"watchId": id} as JSON; headers are rebuilt per player because
                // requestHeaders depends on the target URL.
                String watchResponse = request(
                        requestUrl, watchHeaders, watchBody.toString(), "watch request");
                Result result = streamFromResponse(
                        eventUrl, player.label, watchResponse, cookieHeaders);
                // Fetching the manifest confirms it is reachable with the result's own headers and
                // supplies the text to validate.
                String manifest = request(
                        result.url, result.headers, null, "manifest request");
                try {
                    StreamTpStreamResolver.validateManifest(manifest);
                } catch (IOException error) {
                    // The validator's message is dropped; only this fixed message is stored as the
                    // failure.
                    throw new IOException("PitSport returned an invalid HLS playlist");
                }
                // Once one stream works, only allow a short extra window for the others.
                if (results.isEmpty()) {
                    // For example, 15 s left becomes 4 s, while 2 s left stays 2 s.
                    deadline = Math.min(
                            deadline, System.nanoTime() + 4_000_000_000L);
                }
                // Keyed by manifest URL, so two players resolving to the same stream keep the
                // first label.
                results.putIfAbsent(result.url, result);
            } catch (IOException | JSONException error) {
                // If the error came from cancel, an InterruptedIOException escapes instead of
                // being stored as an ordinary failure.
                checkCancelled();
                // A JSONException from put is wrapped so that only its type name appears in the
                // message.
                failure = error instanceof IOException
                        ? (IOException) error
                        : safeFailure("watch metadata", error);
            }
        }
        checkCancelled();
        // If the deadline stopped the loop before any player ran, failure is still null and the
        // generic message is used.
        if (results.isEmpty()) {
            throw failure != null
                    ? failure
                    : new IOException("No playable PitSport stream is available");
        }
        return new ArrayList<>(results.values());
    }

    /**
     * Resolves one alternate-form player URL. Unlike resolveAll, the validator's own exception
     * propagates, and no other player is tried.
     */
    public Result resolvePlayer(
            String playerUrl, Map<String, String> cookieHeaders) throws IOException {
        checkCancelled();
        if (!isRealEmbedsPlayerUrl(playerUrl)) {
            throw new IOException("Invalid RealEmbeds player URL");
        }
        deadline = System.nanoTime() + TIMEOUT_NANOS;
        // The path matched REAL_EMBEDS_PATH exactly, so removing /embed/ leaves just the
        // UUID-shaped id.
        String id = httpsUrl(playerUrl).getRawPath().substring("/embed/".length());
        final JSONObject watch;
        try {
            watch = new JSONObject().put("watchId", id);
        } catch (JSONException error) {
            throw new IOException("Invalid RealEmbeds watch ID");
        }
        // The player URL serves as the header source, so requestHeaders takes its alternate-player
        // branch and may keep caller-supplied Origin, Referer and Accept.
        Result result = streamFromResponse(
                playerUrl,
                "RealEmbeds",
                request(WATCH_URL,
                        requestHeaders(playerUrl, WATCH_URL, cookieHeaders),
                        watch.toString(),
                        "watch request"),
                cookieHeaders);
        StreamTpStreamResolver.validateManifest(
                request(result.url, result.headers, null, "manifest request"));
        checkCancelled();
        return result;
    }

    /**
     * Sets the flag first, so a request past its earlier checks fails at its next checkCancelled,
     * then passes the current connection, possibly null, to HttpConnectionCleanup.cancel.
     */
    public void cancel() {
        cancelled = true;
        HttpConnectionCleanup.cancel(connection);
    }

    private void checkCancelled() throws InterruptedIOException {
        // An interrupt of the calling thread also counts as cancellation; the interrupt flag is
        // left set.
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("PitSport extraction cancelled");
        }
    }

    /**
     * Milliseconds left, capped at 8,000: 12.5 s left gives 8000, 3.2 s gives 3200, and under 1 ms
     * left throws.
     */
    private int remainingTimeout() throws IOException {
        checkCancelled();
        long remaining = (deadline - System.nanoTime()) / 1_000_000L;
        if (remaining <= 0L) {
            throw new SocketTimeoutException("PitSport extraction timed out");
        }
        return (int) Math.min(8_000L, remaining);
    }

    /**
     * Performs a GET when body is null, otherwise a JSON POST, and returns the body as strict
     * UTF-8. Any status but 200, including an unfollowed redirect, fails.
     */
    private String request(
            String url,
            Map<String, String> headers,
            String body,
            String operation
    ) throws IOException {
        checkCancelled();
        URL parsed = httpsUrl(url).toURL();
        HttpURLConnection connection = (HttpURLConnection) parsed.openConnection();
        // Published before any I/O so cancel can reach a connection that is still connecting.
        this.connection = connection;
        try {
            // Taken from the shared deadline, so no connect or read waits longer than the time
            // left or 8 s.
            connection.setConnectTimeout(remainingTimeout());
            connection.setReadTimeout(remainingTimeout());
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty(
                        "Content-Type", "application/json");
                // Fixed-length mode sends a Content-Length header instead of chunked encoding.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("PitSport returned HTTP " + code);
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                while (true) {
                    // Refreshed before each read so a slow trickle of data cannot outlast the
                    // overall deadline.
                    connection.setReadTimeout(remainingTimeout());
                    int count = input.read(buffer);
                    if (count == -1) break;
                    // Checked before writing so the buffer never exceeds the cap; the subtraction
                    // cannot overflow because size never passes the cap.
                    if (count > MAX_RESPONSE_BYTES - bytes.size()) {
                        throw new IOException("PitSport response is too large");
                    }
                    bytes.write(buffer, 0, count);
                }
                checkCancelled();
                // A fresh decoder reports malformed input instead of replacing it, so invalid
                // UTF-8 fails as a CharacterCodingException, which is an IOException.
                return StandardCharsets.UTF_8.newDecoder()
                        .decode(ByteBuffer.wrap(bytes.toByteArray()))
                        .toString();
            }
        } catch (IOException error) {
            // Also catches the InterruptedIOException thrown above and rethrows it through
            // checkCancelled rather than letting safeFailure rename it.
            checkCancelled();
            throw safeFailure(operation, error);
        } finally {
            // Clears the shared field on success and failure alike, so cancel stops targeting this
            // connection.
            connection.disconnect();
            this.connection = null;
        }
    }

    // Exposes only the HTTP status or the exception type, never the raw message.
    static IOException safeFailure(String operation, Exception error) {
        // For example, "PitSport returned HTTP 403" becomes "PitSport watch request failed (HTTP
        // 403)", and a socket timeout becomes "(SocketTimeoutException)".
        String detail = error.getMessage();
        String failure = detail != null && detail.matches(
                "PitSport returned HTTP [0-9]{3}")
                        ? detail.substring("PitSport returned ".length())
                        : error.getClass().getSimpleName();
        return new IOException("PitSport " + operation + " failed (" + failure + ")");
    }

    /**
     * Turns the play JSON into at most four distinct player pages: the primary video first, then
     * the rest by sortOrder. Throws instead of returning an empty list.
     */
    static List<PlayerPage> playersFromResponse(String eventUrl, String response)
            throws IOException {
        URI event = eventPage(eventUrl);
        JSONObject root = responseObject(response);
        JSONObject data = root.optJSONObject("data");
        if (!root.optBoolean("ok") || data == null) {
            throw new IOException("Invalid PitSport play response");
        }
        JSONObject program = data.optJSONObject("program");
        // The JSON programId must equal the id in the URL, and a liveState of cancelled in any
        // case is rejected.
        if (program == null || !programId(event).equals(program.optString("programId"))
                || "cancelled".equalsIgnoreCase(program.optString("liveState"))) {
            throw new IOException("PitSport program is unavailable");
        }

        java.util.ArrayList<JSONObject> videos = new java.util.ArrayList<>();
        JSONArray array = data.optJSONArray("videos");
        if (array != null) {
            // Only the first 64 entries are read; non-object entries are skipped.
            for (int index = 0; index < Math.min(array.length(), 64); index++) {
                JSONObject item = array.optJSONObject(index);
                if (item != null) videos.add(item);
            }
        }
        // List.sort is stable, so equal sortOrder values keep array order; a missing sortOrder
        // counts as 0.
        videos.sort(Comparator.comparingInt(item -> item.optInt("sortOrder", 0)));
        JSONObject primary = data.optJSONObject("video");
        String selected = event.getRawQuery();
        if (selected != null) {
            // eventPage allowed only embed=<digits>, so this leaves the digits; embed=7 gives 7.
            selected = selected.substring("embed=".length());
            // The last allowed entry whose embedId matches replaces data.video; with no match,
            // data.video stays primary.
            for (JSONObject item : videos) {
                if (selected.equals(item.optString("embedId"))
                        && item.optBoolean("allowed")) {
                    primary = item;
                }
            }
        }
        // The primary may also be in the list already; putIfAbsent below drops the repeated embed
        // URL.
        if (primary != null) videos.add(0, primary);

        LinkedHashMap<String, PlayerPage> players = new LinkedHashMap<>();
        // A missing allowedOrigins array, or one without PLAYER_ORIGIN, refuses the whole
        // response.
        JSONArray origins = data.optJSONArray("allowedOrigins");
        boolean allowsProviderOrigin = false;
        if (origins != null) {
            for (int index = 0; index < origins.length(); index++) {
                allowsProviderOrigin |= PLAYER_ORIGIN.equals(
                        origins.optString(index));
            }
        }
        if (!allowsProviderOrigin) {
            throw new IOException("PitSport player origin is not allowed");
        }
        for (JSONObject video : videos) {
            String embedUrl = video.optString("embedUrl", "");
            if (!video.optBoolean("allowed")
                    || !"video".equals(video.optString("embedType"))
                    || !PLAYER_ORIGIN.equals(video.optString("origin"))
                    || !isPlayerPageUrl(embedUrl)) continue;
            // A JSON null or blank label becomes a numbered name, such as "Stream 2" when one
            // player is already kept.
            String label = video.isNull("label")
                    ? ""
                    : video.optString("label", "").trim();
            if (label.isEmpty()) label = "Stream " + (players.size() + 1);
            players.putIfAbsent(embedUrl, new PlayerPage(label, embedUrl));
            // Stops at four distinct players.
            if (players.size() == 4) break;
        }
        if (players.isEmpty()) {
            throw new IOException("PitSport has no supported player");
        }
        return new ArrayList<>(players.values());
    }

    static Result streamFromResponse(
            String eventUrl, String label, String response,
            Map<String, String> cookieHeaders) throws IOException {
        // The watch response's url field must pass isManifestUrl; the result carries headers
        // computed for that exact URL.
        String url = responseObject(response).optString("url", "");
        if (!isManifestUrl(url)) {
            throw new IOException("Invalid PitSport media source");
        }
        return new Result(label, url, requestHeaders(eventUrl, url, cookieHeaders));
    }

    private static JSONObject responseObject(String response) throws IOException {
        // The size check counts characters, not bytes, and also rejects null before parsing.
        if (response == null || response.length() > MAX_RESPONSE_BYTES) {
            throw new IOException("Invalid PitSport response size");
        }
        try {
            return new JSONObject(response);
        } catch (JSONException error) {
            throw new IOException("Invalid PitSport JSON response");
        }
    }

    /**
     * sourceUrl must be an event page or an alternate player URL. Targets other than the source
     * host, a player page, the watch endpoint or a manifest URL are refused.
     */
    public static Map<String, String> requestHeaders(
            String sourceUrl, String requestUrl,
            Map<String, String> cookieHeaders) throws IOException {
        boolean realEmbedsPlayer = isRealEmbedsPlayerUrl(sourceUrl);
        URI source = realEmbedsPlayer
                ? httpsUrl(sourceUrl)
                : eventPage(sourceUrl);
        URI target = httpsUrl(requestUrl);
        // True for calls to the event site itself, such as the play API.
        boolean sameHost = source.getHost().equalsIgnoreCase(target.getHost());
        boolean providerRequest = sameHost || isPlayerPageUrl(requestUrl)
                || WATCH_URL.equals(requestUrl) || isManifestUrl(requestUrl);
        if (!providerRequest) {
            throw new IOException("Unsupported PitSport request target");
        }
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        putHeader(headers, "User-Agent", USER_AGENT);
        putHeader(headers, "Accept", "*/*");
        if (cookieHeaders != null) {
            for (Map.Entry<String, String> cookies : cookieHeaders.entrySet()) {
                String name = cookies.getKey();
                String value = cookies.getValue();
                if (name == null || value == null) continue;
                // Names must be HTTP token characters, and values may not hold CR, LF or NUL, so a
                // value cannot add header lines.
                if (!name.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]{1,128}")
                        || value.length() > 8192
                        || value.indexOf('\r') >= 0
                        || value.indexOf('\n') >= 0
                        || value.indexOf('\0') >= 0) {
                    throw new IOException("Invalid PitSport request header");
                }
                if (value.trim().isEmpty()) continue;
                // User-Agent and Accept-Language always pass. x- headers pass for same-host or
                // alternate-player sources, and Origin, Referer and Accept only for
                // alternate-player sources; every other header is dropped.
                if (name.equalsIgnoreCase("User-Agent")
                        || name.equalsIgnoreCase("Accept-Language")
                        || ((sameHost || realEmbedsPlayer)
                        && name.toLowerCase(Locale.ROOT).startsWith("x-"))
                        || (realEmbedsPlayer
                        && (name.equalsIgnoreCase("Origin")
                        || name.equalsIgnoreCase("Referer")
                        || name.equalsIgnoreCase("Accept")))) {
                    // Canonical casing lets Result.getOrigin and getReferer, which use exact keys,
                    // find caller values.
                    if (name.equalsIgnoreCase("Origin")) name = "Origin";
                    else if (name.equalsIgnoreCase("Referer")) name = "Referer";
                    putHeader(headers, name, value);
                }
            }
        }
        // From an event page, calls to the event site or a player page send the event site's
        // origin, while watch and manifest calls send PLAYER_ORIGIN.
        String origin = realEmbedsPlayer
                ? "https://realembeds.xyz"
                : sameHost || isPlayerPageUrl(requestUrl)
                ? "https://" + source.getHost()
                : PLAYER_ORIGIN;
        // From an event page the default always applies; for the alternate player it fills in only
        // when the caller gave none.
        if (!realEmbedsPlayer || !hasHeader(headers, "Origin")) {
            putHeader(headers, "Origin", origin);
        }
        if (!realEmbedsPlayer || !hasHeader(headers, "Referer")) {
            // Same-host calls from an event page send the full event URL as Referer; other calls
            // send the chosen origin plus a slash.
            putHeader(headers, "Referer", realEmbedsPlayer
                    ? origin + "/"
                    : sameHost ? source.toString() : origin + "/");
        }
        // Set last, after caller headers, to ask for an uncompressed body.
        putHeader(headers, "Accept-Encoding", "identity");
        return headers;
    }

    /**
     * True for an https URL on either provider host, whatever its path or query.
     */
    public static boolean isProviderUrl(String value) {
        try {
            return providerHost(httpsUrl(value));
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isEventPageUrl(String value) {
        try {
            eventPage(value);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isPlayerPageUrl(String value) {
        try {
            URI uri = httpsUrl(value);
            // Needs PLAYER_ORIGIN's host, a single /embed/<id> segment with an optional trailing
            // slash, and either no query or exactly tile=side.
            return PLAYER_ORIGIN.equalsIgnoreCase("https://" + uri.getHost())
                    && PLAYER_PATH.matcher(uri.getRawPath()).matches()
                    && (uri.getRawQuery() == null
                    || "tile=side".equals(uri.getRawQuery()));
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isRealEmbedsPlayerUrl(String value) {
        try {
            URI uri = httpsUrl(value);
            return "realembeds.xyz".equalsIgnoreCase(uri.getHost())
                    && uri.getRawQuery() == null
                    && REAL_EMBEDS_PATH.matcher(uri.getRawPath()).matches();
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isManifestUrl(String value) {
        try {
            URI uri = httpsUrl(value);
            // The host may be the manifest domain or any subdomain of it.
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            return (host.equals("tonzoidio.st")
                    || host.endsWith(".tonzoidio.st"))
                    && MEDIA_PATH.matcher(uri.getRawPath()).matches()
                    && uri.getRawQuery() == null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Accepts a provider host, a /programs/<id>/play path, and either no query or embed=<digits>.
     */
    private static URI eventPage(String value) throws IOException {
        URI uri = httpsUrl(value);
        if (!providerHost(uri)
                || !EVENT_PATH.matcher(uri.getRawPath()).matches()
                || (uri.getRawQuery() != null
                && !uri.getRawQuery().matches("embed=[0-9]{1,12}"))) {
            throw new IOException("Invalid PitSport event URL");
        }
        return uri;
    }

    private static String programId(URI event) {
        // Callers pass URIs already checked by eventPage, so the match succeeds and group 1 holds
        // the digits.
        Matcher matcher = EVENT_PATH.matcher(event.getRawPath());
        return matcher.matches() ? matcher.group(1) : "";
    }

    private static boolean providerHost(URI uri) {
        return "pitsport.st".equalsIgnoreCase(uri.getHost())
                || "www.pitsport.st".equalsIgnoreCase(uri.getHost());
    }

    private static URI httpsUrl(String value) throws IOException {
        try {
            // Rejects null, values over 12,288 characters, non-https schemes, a missing host, user
            // info, fragments and ports other than 443. Parse errors become IOException, so
            // callers handle one type.
            if (value == null || value.length() > 12_288) {
                throw new IOException("Invalid PitSport URL");
            }
            URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getHost() == null
                    || uri.getRawUserInfo() != null
                    || uri.getRawFragment() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)) {
                throw new IOException("Invalid PitSport URL");
            }
            return uri;
        } catch (URISyntaxException error) {
            throw new IOException("Invalid PitSport URL");
        }
    }

    private static void putHeader(
            Map<String, String> headers, String name, String value) {
        // Removing case-insensitive matches first keeps one spelling per header; the latest value
        // and casing win.
        headers.keySet().removeIf(key -> key.equalsIgnoreCase(name));
        headers.put(name, value);
    }

    private static boolean hasHeader(Map<String, String> headers, String name) {
        // Case-insensitive, to match how putHeader stores keys.
        for (String key : headers.keySet()) {
            if (key.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /**
     * Label and embed URL of one candidate player, in the order playersFromResponse ranks them.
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
     * A resolved stream: display label, manifest URL and the headers to send when fetching it.
     */
    public static final class Result {
        private final String label;
        private final String url;
        private final Map<String, String> headers;

        private Result(
                String label, String url, Map<String, String> headers
        ) {
            this.label = label;
            this.url = url;
            // Copied into an unmodifiable insertion-ordered map, so later changes to the caller's
            // map do not reach the result.
            this.headers = Collections.unmodifiableMap(
                    new LinkedHashMap<>(headers));
        }

        public String getLabel() {
            return label;
        }

        public String getUrl() {
            return url;
        }

        public String getReferer() {
            // Relies on requestHeaders storing this key with exactly this casing.
            return headers.get("Referer");
        }

        public String getOrigin() {
            return headers.get("Origin");
        }

        public Map<String, String> getHeaders() {
            return headers;
        }
    }
}
