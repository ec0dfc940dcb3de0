/*
 * Turns a validated player page into a playable stream URL plus the request headers needed to
 * fetch it. resolve fetches the page, picks one nested player URL from it, then either reads the
 * wide player's page for its manifest or hands the URL to the TimStreamResolver. All requests
 * share one deadline, set on each resolve call, and one cancellation flag, which cancel may set
 * from another thread while get holds the live connection. Every URL passes through httpsUrl and a
 * host and path allowlist before use, and response bodies are capped in size.
 */
package com.caldeza.fihappkolchi.playback.voltra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** 现有 Live24 主播放器或宽屏新播放器中的最多两次受限解析器。 */
public final class Live24StreamResolver {
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/147.0.0.0 Mobile Safari/537.36";

    private static final String ORIGIN = "https://livelive24.com";

    /**
     * Cap on a fetched body, 262144 bytes; the static parsers also reject input strings longer
     * than this.
     */
    private static final int MAX_PAGE_BYTES = 256 * 1024;
    /**
     * Removes comments and script or style blocks so an iframe tag inside them is never picked;
     * DOTALL lets a block span lines.
     */
    private static final Pattern IGNORED = Pattern.compile(
            "<!--.*?-->|<(?:script|style)\\b[^>]*>.*?</(?:script|style)\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL
    );
    private static final Pattern IFRAME = Pattern.compile(
            "<iframe\\b([^>]*)>", Pattern.CASE_INSENSITIVE
    );
    /**
     * Matches src only at the start or after whitespace, so attributes like data-src are not
     * taken; the three groups hold double-quoted, single-quoted or bare values.
     */
    private static final Pattern SOURCE = Pattern.compile(
            "(?:^|\\s)src\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))",
            Pattern.CASE_INSENSITIVE
    );
    /**
     * Recognises the script that builds the wide player frame from the page id, which is checked
     * only for pages on the alternate host.
     */
    private static final Pattern WIDE_FRAME = Pattern.compile(
            "iframe\\.src\\s*=\\s*['\"](https:)?//wideiptv\\.top/player/['\"]\\s*\\+\\s*encodeURIComponent\\(cleanId\\)"
    );
    /**
     * Captures a quoted literal with its escapes intact so JSONObject can decode it.
     */
    private static final Pattern STREAM_URL = Pattern.compile(
            "\\bstreamUrl\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\")"
    );

    private final TimStreamResolver tim = new TimStreamResolver();
    /**
     * Written by cancel from another thread, hence volatile; it is never reset, so a cancelled
     * instance stays cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The connection currently open in get, kept so cancel can abort a blocked read.
     */
    private volatile HttpURLConnection connection;
    /**
     * Absolute System.nanoTime limit for the current resolve; only resolve sets it.
     */
    private long deadline;

    /**
     * Returns the headers built for the nested player, not the page headers. Validation, network
     * and parse failures surface as IOException, and cancellation as InterruptedIOException.
     */
    public Result resolve(String playerPage, Map<String, String> trustedHeaders) throws Exception {
        checkCancelled();
        if (!isPlayerPageUrl(playerPage)) throw new IOException("Invalid Live24 player URL");
        // Twenty seconds from now, shared by both fetches and passed on to the tim resolver.
        deadline = System.nanoTime() + 20_000_000_000L;
        // Alternate-host pages are requested with an extra query parameter; the unmodified URL is
        // still used for validation and relative resolution.
        String pageUrl = "hesgoalsss.blogspot.com".equalsIgnoreCase(httpsUrl(playerPage).getHost())
                ? playerPage + "&m=1" : playerPage;
        Map<String, String> pageHeaders = pageHeaders(trustedHeaders);
        String page = get(pageUrl, pageHeaders);
        String nestedUrl = nestedPlayerUrl(page, playerPage);
        Map<String, String> playerHeaders = playerHeaders(nestedUrl, trustedHeaders);
        // Wide player pages are fetched here and scanned for the manifest; any other allowed
        // nested URL is a tim player.
        String stream = isWidePlayerUrl(nestedUrl)
            ? wideManifestUrl(get(nestedUrl, playerHeaders))
            : tim.resolve(nestedUrl, playerHeaders, deadline);
        // Catches a cancel that arrived after the last fetch finished.
        checkCancelled();
        return new Result(stream, playerHeaders);
    }

    public void cancel() {
        cancelled = true;
        tim.cancel();
        // Aborts whatever connection get currently holds; connection may be null between requests.
        HttpConnectionCleanup.cancel(connection);
    }

    private void checkCancelled() throws InterruptedIOException {
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Live24 extraction cancelled");
        }
    }

    /**
     * Gives each network step at most 8000 ms, less when the deadline is nearer; e.g. with 3500 ms
     * left it returns 3500, and at zero or below it throws instead of returning 0, which
     * HttpURLConnection would treat as no timeout.
     */
    private int remainingTimeout() throws IOException {
        checkCancelled();
        long remainingMs = (deadline - System.nanoTime()) / 1_000_000L;
        if (remainingMs <= 0) {
            throw new SocketTimeoutException("Live24 extraction timed out");
        }
        return (int) Math.min(8_000L, remainingMs);
    }

    /**
     * Performs one GET and returns the body as UTF-8 text; only status 200 is accepted, so
     * redirects, which are not followed, fail as well.
     */
    private String get(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection localConnection = (HttpURLConnection) httpsUrl(url).toURL().openConnection();
        // Published before any blocking call so cancel can reach it.
        connection = localConnection;
        try {
            localConnection.setConnectTimeout(remainingTimeout());
            localConnection.setReadTimeout(remainingTimeout());
            localConnection.setUseCaches(false);
            localConnection.setInstanceFollowRedirects(false);

            for (Map.Entry<String, String> e : headers.entrySet()) {
                localConnection.setRequestProperty(e.getKey(), e.getValue());
            }
            int status = localConnection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Live24 returned HTTP " + status);
            }

            try (InputStream in = localConnection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                while (true) {
                    // Refreshed before every read so a slow trickle of data cannot outlive the
                    // overall deadline.
                    localConnection.setReadTimeout(remainingTimeout());
                    int count = in.read(buffer);
                    if (count == -1) break;
                    // Checked before writing, so the buffer never exceeds the cap; e.g. with
                    // 261000 bytes stored, a 4096-byte read exceeds the 1144 left and fails.
                    if (count > MAX_PAGE_BYTES - out.size()) {
                        throw new IOException("Live24 page is too large");
                    }
                    out.write(buffer, 0, count);
                }
                checkCancelled();
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on every exit, so the field is cleared even on failure and cancel then has
            // nothing to abort.
            localConnection.disconnect();
            connection = null;
        }
    }

    /**
     * Package-visible and free of network access; playerPage is both the base for relative src
     * values and the selector for the alternate-host shortcut.
     */
    static String nestedPlayerUrl(String html, String playerPage) throws IOException {
        if (!isPlayerPageUrl(playerPage) || html == null || html.length() > MAX_PAGE_BYTES) {
            throw new IOException("Invalid Live24 player page");
        }
        URI pageUri = httpsUrl(playerPage);

        if ("hesgoalsss.blogspot.com".equalsIgnoreCase(pageUri.getHost())
            && WIDE_FRAME.matcher(html).find()) {
            // isPlayerPageUrl already required the query to be id= followed by 1 to 128 allowed
            // characters, so dropping the first three leaves the bare id; e.g. id=abc yields a
            // player path ending in /player/abc.
            return "https://wideiptv.top/player/" + pageUri.getRawQuery().substring("id=".length());
        }

        String clean = IGNORED.matcher(html).replaceAll("");
        Matcher frame = IFRAME.matcher(clean);
        while (frame.find()) {
            Matcher source = SOURCE.matcher(frame.group(1));
            if (!source.find()) continue;
            // Takes whichever of the quoted or bare groups matched.
            String value = source.group(1) != null ? source.group(1)
                    : source.group(2) != null ? source.group(2) : source.group(3);
            try {
                // Relative src values resolve against the page URL; &amp; is unescaped because
                // attribute values come straight from HTML.
                String candidate = httpsUrl(playerPage)
                        .resolve(value.trim().replace("&amp;", "&")).toString();
                // The first iframe whose resolved URL passes the allowlist wins; others, and
                // values URI.resolve rejects, are skipped.
                if (isNestedPlayerUrl(candidate)) return candidate;
            } catch (IllegalArgumentException ignore) {
            }
        }
        throw new IOException("Live24 has no supported channel player");
    }

    /**
     * Accepts only two page shapes: on the alternate host, a fixed path with an id query;
     * otherwise a /cfd/ page name ending .html on the main host, with any query allowed.
     */
    public static boolean isPlayerPageUrl(String value) {
        try {
            URI uri = httpsUrl(value);
            if ("hesgoalsss.blogspot.com".equalsIgnoreCase(uri.getHost())) {
                return "/p/ntv.html".equals(uri.getRawPath())
                        && uri.getRawQuery() != null
                        && uri.getRawQuery().matches("id=[A-Za-z0-9_-]{1,128}");
            }
            return "livelive24.com".equalsIgnoreCase(uri.getHost())
                    && uri.getRawPath() != null
                    && uri.getRawPath().matches("/cfd/[A-Za-z0-9_-]{1,160}\\.html");
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Requires a /player/ id path with no query on the wide-player host.
     */
    public static boolean isWidePlayerUrl(String value) {
        try {
            URI uri = httpsUrl(value);
            return "wideiptv.top".equalsIgnoreCase(uri.getHost())
                    && uri.getRawQuery() == null
            && uri.getRawPath() != null
                    && uri.getRawPath().matches("/player/[A-Za-z0-9_-]{1,128}");
        } catch (IOException ignored) {
            return false;
        }
    }

    public static boolean isNestedPlayerUrl(String value) {
        return isTimPlayerUrl(value) || isWidePlayerUrl(value);
    }

    /**
     * Decodes the first streamUrl literal and accepts it only if it names index.m3u8 under one
     * path segment on the expected CDN host; a first match that fails decoding or checks raises an
     * error, and later matches are never tried.
     */
    static String wideManifestUrl(String html) throws IOException {
        if (html == null || html.length() > MAX_PAGE_BYTES) throw new IOException("Invalid Live24 player page");
        Matcher match = STREAM_URL.matcher(html);
        if (match.find()) try {
            String url = new JSONObject("{\"url\":" + match.group(1) + "}").getString("url");
            URI uri = httpsUrl(url);
            if ("cdn.hdm1.net".equalsIgnoreCase(uri.getHost())
                    && uri.getRawPath() != null
                    && uri.getRawPath().matches("/[A-Za-z0-9_-]{1,128}/index\\.m3u8")) return url;
        } catch (Exception failure) { throw new IOException("Invalid Live24 stream URL", failure); }
        throw new IOException("Live24 has no supported stream");
    }

    /**
     * Two hosts are allowed, with no query, and a path that is either one id segment or /play/
     * followed by unreserved characters; the bare dot paths are excluded.
     */
    public static boolean isTimPlayerUrl(String value) {
        try {
            URI uri = httpsUrl(value);
            String path = uri.getRawPath();
            return ("ehgembxe.cfd".equalsIgnoreCase(uri.getHost())
                    || "exmxbxe.cfd".equalsIgnoreCase(uri.getHost()))
                    && (path != null && (path.matches("/[A-Za-z0-9_-]{1,128}")
                            || path.matches("/play/[A-Za-z0-9._~-]{1,4096}")
            && !path.equals("/play/.") && !path.equals("/play/..")))
            && uri.getRawQuery() == null;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Keeps only User-Agent and Accept-Language from the page headers and points Origin and
     * Referer at the nested player itself, so the caller's Origin and Referer never reach the
     * player.
     */
    public static Map<String, String> playerHeaders(String playerUrl, Map<String, String> trustedHeaders)
        throws IOException {
        if (!isNestedPlayerUrl(playerUrl)) throw new IOException("Invalid Live24 nested player");
        Map<String, String> headers = pageHeaders(trustedHeaders);
        // Exact-case comparison is enough because pageHeaders stores accepted headers under the
        // allowed spelling.
        headers.keySet().removeIf(name -> !name.equals("User-Agent") && !name.equals("Accept-Language"));
        headers.put("Accept", "*/*");
        headers.put("Accept-Encoding", "identity");
        headers.put("Origin", "https://" + httpsUrl(playerUrl).getHost());
        headers.put("Referer", playerUrl);
        return headers;

    }

    /**
     * Starts from browser-like defaults, then lets the caller override only four headers; an
     * invalid name or a value with CR, LF or NUL fails the whole call rather than being dropped.
     */
    private static Map<String, String> pageHeaders(Map<String, String> trustedHeaders) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("User-Agent", USER_AGENT);
        headers.put("Accept", "*/*");
        headers.put("Origin", ORIGIN);
        headers.put("Referer", ORIGIN + "/");
        headers.put("Accept-Encoding", "identity");

        if (trustedHeaders != null) {
            for (Map.Entry<String, String> header : trustedHeaders.entrySet()) {
                String name = header.getKey();
                String value = header.getValue();
                // Entries with a null name or value are skipped
                if (name == null || value == null) continue;
                if (!name.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]{1,128}")
                        || value.length() > 8192 || value.indexOf('\r') >= 0
                        || value.indexOf('\n') >= 0 || value.indexOf('\0') >= 0) {
                    throw new IOException("Invalid Live24 request header");
                }
                // Blank values keep the default instead of clearing it.
                if (value.trim().isEmpty()) continue;
                for (String allowed : new String[] { "User-Agent", "Accept-Language", "Origin", "Referer" }) {
                    if (name.equalsIgnoreCase(allowed)) headers.put(allowed, value);
                }
            }
        }
        return headers;
    }

    /**
     * Single URL gate: https only, host required, no user info or fragment, port absent or 443;
     * URISyntaxException becomes IOException so callers catch one type.
     */
    private static URI httpsUrl(String value) throws IOException {
        try {
            if (value == null || value.length() > 8192) throw new IOException("Invalid Live24 URL");
            URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getRawUserInfo() != null || uri.getRawFragment() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)) {
                throw new IOException("Invalid Live24 URL");
            }
            return uri;
        } catch (URISyntaxException failure) {
            throw new IOException("Invalid Live24 URL");
        }
    }

    /** Live24 提取结果。 */
    public static final class Result {
        private final String url;
        private final Map<String, String> headers;

        Result(String url, Map<String, String> headers) {
            this.url = url;
            // Copies the map so later changes to the caller's map do not show through, keeping
            // insertion order.
            this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(headers));
        }

        public String getUrl() { return url; }
        public Map<String, String> getHeaders() { return headers; }
    }
}
