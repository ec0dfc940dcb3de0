/*
 * Resolves a player page on one fixed HTTPS host into a playable HLS playlist URL plus the headers
 * a player must send with it. resolve fetches the player page, parseSource rebuilds the playlist
 * URL from base64 string literals in the page script, and a second fetch loads that playlist so
 * StreamTpStreamResolver.validateManifest can check it. Both fetches share one cookie store and
 * one 15-second deadline set at the start of resolve. Every URL, including each redirect target,
 * must pass isPlayerPageUrl or isManifestUrl before a connection opens. cancel may be called from
 * another thread and aborts the request in flight.
 */
package com.caldeza.fihappkolchi.playback.voltra;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CdnLiveTvStreamResolver {
    /**
     * Carries the playlist URL reached after redirects and the headers to send with it; the header
     * map is copied and wrapped read-only, so later changes to the caller's map do not show
     * through.
     */
    public static final class Result {
        private final String url;
        private final Map<String, String> headers;

        Result(String url, Map<String, String> headers) {
            this.url = url;
            this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(headers));
        }

        public String getUrl() { return url; }
        public Map<String, String> getHeaders() { return headers; }
    }

    /**
     * Cap on the player page body in bytes; parseSource applies the same number to the page's
     * character count.
     */
    private static final int MAX_PAGE_BYTES = 128 * 1024;
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/147.0.0.0 Mobile Safari/537.36";
    /**
     * A script identifier of at most 64 characters, which bounds how far the patterns below can
     * scan.
     */
    private static final String IDENTIFIER = "[A-Za-z_$][A-Za-z0-9_$]{0,63}";
    /**
     * Matches text such as source: { src: s, format: 'hls' and captures the variable name s; only
     * the first match in the page is used.
     */
    private static final Pattern SOURCE = Pattern.compile(
            "\\bsource\\s*:\\s*\\{\\s*src\\s*:\\s*(" + IDENTIFIER + ")\\s*,"
                    + "\\s*format\\s*:\\s*['\"]hls['\"]");
    /**
     * Matches a declaration such as const a = "..."; capturing the name and the quoted text; the
     * backreference requires the closing quote to match the opening one, and the text is limited
     * to standard and URL-safe base64 characters, at most 8192 of them.
     */
    private static final Pattern LITERAL = Pattern.compile(
            "\\b(?:var|let|const)\\s+(" + IDENTIFIER + ")\\s*=\\s*(['\"])([A-Za-z0-9_+/=-]{1,8192})"
                    + "\\2\\s*;");
    /**
     * Matches one whole fragment such as " f(a) ", capturing the function name and the argument
     * name.
     */
    private static final Pattern DECODE_CALL = Pattern.compile("\\s*([A-Za-z_$][A-Za-z0-9_$]{0,63})\\("
            + "\\s*([A-Za-z_$][A-Za-z0-9_$]{0,63})\\s*\\)\\s*");

    /**
     * Volatile so that cancel on another thread sees the request now in flight; it is null between
     * requests.
     */
    private volatile HttpURLConnection connection;
    private volatile boolean cancelled;
    /**
     * Absolute System.nanoTime limit for the current resolve call, read by remainingTimeout.
     */
    private long deadline;

    public Result resolve(String playerPageUrl, Map<String, String> extraHeaders) throws IOException {
        // cancelled is only ever set to true, so once cancel has run, this and every later resolve
        // call on the instance fails here.
        checkCancelled();
        if (!isPlayerPageUrl(playerPageUrl)) {
            throw new IOException("Unsupported CDN Live TV player URL");
        }
        // One 15-second budget covers both fetches and all their redirects.
        deadline = System.nanoTime() + 15_000_000_000L;
        // In-memory store whose cookies, set by the page response, are sent again with the
        // playlist request.
        CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        String[] page = get(
                playerPageUrl,
                playerPageUrl,
                extraHeaders,
                cookies,
                MAX_PAGE_BYTES,
                false);
        // page[0] is the page URL after redirects; it feeds the parser and is the base for Origin
        // and Referer on later requests.
        String manifestUrl = parseSource(page[0], page[1]);
        // manifest set to true switches the per-hop target check to isManifestUrl; the playlist
        // body is capped at 64 KiB.
        String[] manifest = get(
                page[0],
                manifestUrl,
                extraHeaders,
                cookies,
                65536,
                true);
        try {
            StreamTpStreamResolver.validateManifest(manifest[1]);
        } catch (IOException error) {
            // Any validation failure is replaced by this single message.
            throw new IOException("CDN Live TV returned no playable HLS playlist");
        }
        // The returned headers are the same set the requests used, plus any cookies stored for the
        // final playlist URL.
        return new Result(
                manifest[0],
                withCookies(httpsUrl(manifest[0]), requestHeaders(page[0], extraHeaders), cookies));
    }

    public void cancel() {
        cancelled = true;
        // Closes the connection in flight, if any, so a blocked read returns instead of waiting
        // out its timeout.
        HttpConnectionCleanup.cancel(connection);
    }

    private void checkCancelled() throws InterruptedIOException {
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("CDN Live TV extraction cancelled");
        }
    }

    /**
     * Each call also checks cancellation, so every connect and read timeout update is a
     * cancellation point.
     */
    private int remainingTimeout() throws IOException {
        checkCancelled();
        long remaining = (deadline - System.nanoTime()) / 1_000_000L;
        if (remaining <= 0) {
            throw new SocketTimeoutException("CDN Live TV extraction timed out");
        }
        // Caps each wait at five seconds: with 12,300 ms left it returns 5000, with 800 ms left it
        // returns 800; the cap also keeps the int cast in range.
        return (int) Math.min(5_000L, remaining);
    }

    /** Fetches the target, following up to three redirects; returns the final URL and the body. */
    private String[] get(
            String playerPageUrl, String url, Map<String, String> headers, CookieManager cookies,
            int maxBytes, boolean manifest) throws IOException {
        URI current = httpsUrl(url);
        // Allows the first request plus three redirects; a fourth redirect response fails at the
        // Location check.
        for (int redirect = 0; redirect <= 3; redirect++) {
            checkCancelled();
            String target = current.toString();
            // Each hop is checked again, so a redirect to another host or path fails before any
            // connection opens.
            if (!manifest ? !isPlayerPageUrl(target) : !isManifestUrl(target)) {
                throw new IOException("Unsupported CDN Live TV request target");
            }
            HttpURLConnection request = (HttpURLConnection) current.toURL().openConnection();
            connection = request;
            try {
                request.setConnectTimeout(remainingTimeout());
                request.setReadTimeout(remainingTimeout());
                request.setUseCaches(false);
                // Redirects are followed by hand so each hop is validated and its cookies stored.
                request.setInstanceFollowRedirects(false);
                // Headers are rebuilt for each hop so the Cookie value includes cookies set on
                // earlier hops; Origin and Referer always come from playerPageUrl, not the current
                // hop.
                for (Map.Entry<String, String> header
                        : withCookies(current, requestHeaders(playerPageUrl, headers), cookies).entrySet()) {
                    request.setRequestProperty(header.getKey(), header.getValue());
                }
                int status = request.getResponseCode();
                // Cookies are stored before the status check, so ones set by a redirect response
                // are kept too.
                cookies.put(current, request.getHeaderFields());
                if (status == HttpURLConnection.HTTP_MOVED_PERM
                        || status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_SEE_OTHER
                        || status == 307
                        || status == 308) {
                    String location = request.getHeaderField("Location");
                    if (location == null || redirect == 3) {
                        throw new IOException("Invalid CDN Live TV redirect");
                    }
                    // A relative Location such as /api/v1/channels/player/?id=2 is resolved
                    // against the current URL and then passes through httpsUrl again.
                    current = httpsUrl(current.resolve(location).toString());
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("CDN Live TV returned HTTP " + status);
                }
                try (InputStream input = request.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    while (true) {
                        // The read timeout is renewed before every read, so a slow body cannot run
                        // past the deadline by more than one wait.
                        request.setReadTimeout(remainingTimeout());
                        int read = input.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        // Written as a subtraction so the sum cannot overflow; a body of exactly
                        // maxBytes is accepted, and one more byte fails.
                        if (read > maxBytes - output.size()) {
                            throw new IOException("CDN Live TV response is too large");
                        }
                        output.write(buffer, 0, read);
                    }
                    checkCancelled();
                    return new String[] {
                            current.toString(),
                            new String(output.toByteArray(), StandardCharsets.UTF_8)
                    };
                }
            } catch (IllegalArgumentException error) {
                // Turns IllegalArgumentException thrown while building or running the request into
                // the IOException callers expect.
                throw new IOException("Invalid CDN Live TV response");
            } finally {
                // Runs on every path, including the continue after a redirect, so no connection
                // stays open and cancel never sees a finished request.
                request.disconnect();
                connection = null;
            }
        }
        throw new IOException("Too many CDN Live TV redirects");
    }

    /**
     * Rebuilds the HLS source URL from the player page: the source variable is a concatenation of
     * calls to one decoder function on base64 string literals.
     */
    static String parseSource(String pageUrl, String html) throws IOException {
        // The page URL is checked again because parseSource can be called without resolve.
        if (!isPlayerPageUrl(pageUrl) || html == null || html.length() > MAX_PAGE_BYTES) {
            throw new IOException("Invalid CDN Live TV player page");
        }
        Matcher source = SOURCE.matcher(html);
        if (!source.find()) {
            throw new IOException("CDN Live TV HLS source is missing");
        }
        // The captured name is quoted before being put into the pattern; the expression ends at
        // the first semicolon, so it cannot contain one, and the first matching declaration wins.
        Matcher assignment = Pattern.compile(
                "\\b(?:var|let|const)\\s+" + Pattern.quote(source.group(1))
                        + "\\s*=\\s*([^;]{1,32768});").matcher(html);
        if (!assignment.find()) {
            throw new IOException("CDN Live TV source expression is missing");
        }
        Map<String, String> literals = new LinkedHashMap<>();
        Matcher literal = LITERAL.matcher(html);
        // At most 128 literals are kept; a repeated name overwrites the earlier value.
        while (literal.find() && literals.size() < 128) {
            literals.put(literal.group(1), literal.group(3));
        }
        // The limit -1 keeps empty fragments, so an expression such as "d(x)+" gives an empty last
        // part that then fails DECODE_CALL; "d(x) + d(y)" gives "d(x) " and " d(y)".
        String[] parts = assignment.group(1).split("\\+", -1);
        if (parts.length > 32) {
            throw new IOException("CDN Live TV source has too many fragments");
        }
        StringBuilder encoded = new StringBuilder();
        String decoder = null;
        for (String part : parts) {
            Matcher call = DECODE_CALL.matcher(part);
            if (!call.matches() || !literals.containsKey(call.group(2))) {
                throw new IOException("Unsupported CDN Live TV source expression");
            }
            // Every fragment must call the same function, whose name is taken from the first
            // fragment.
            if (decoder == null) {
                decoder = call.group(1);
            } else if (!decoder.equals(call.group(1))) {
                throw new IOException("Inconsistent CDN Live TV decoder");
            }
            try {
                // URL-safe characters are mapped to the standard alphabet before decoding; each
                // fragment is decoded alone and the decoded texts are joined in order.
                encoded.append(new String(Base64.decode(
                        literals.get(call.group(2)).replace('-', '+').replace('_', '/'),
                        Base64.DEFAULT), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException error) {
                throw new IOException("Invalid CDN Live TV source encoding");
            }
            // Checked after every fragment, so an oversized result stops early.
            if (encoded.length() > 8192) {
                throw new IOException("CDN Live TV source is too large");
            }
        }
        String manifestUrl = encoded.toString();
        // The decoded text must itself be a playlist URL on the fixed host.
        if (!isManifestUrl(manifestUrl)) {
            throw new IOException("Unsupported CDN Live TV manifest URL");
        }
        return manifestUrl;
    }

    /**
     * Builds browser-style request headers whose Origin and Referer come from the player page
     * host, then merges caller headers.
     */
    static Map<String, String> requestHeaders(String playerPageUrl, Map<String, String> extraHeaders)
            throws IOException {
        if (!isPlayerPageUrl(playerPageUrl)) {
            throw new IOException("Invalid CDN Live TV player URL");
        }
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("User-Agent", USER_AGENT);
        headers.put("Accept", "*/*");
        String origin = "https://" + httpsUrl(playerPageUrl).getHost();
        headers.put("Origin", origin);
        headers.put("Referer", origin + "/");
        // identity keeps the body uncompressed so it can be read directly; callers cannot change
        // it because the filter below drops their Accept-Encoding.
        headers.put("Accept-Encoding", "identity");
        if (extraHeaders != null) {
            for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
                String name = header.getKey();
                String value = header.getValue();
                if (name == null || value == null) {
                    continue;
                }
                // A bad name or a value with CR, LF or NUL fails the whole call instead of being
                // skipped.
                if (!name.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]{1,128}")
                        || value.length() > 8192
                        || value.indexOf('\r') >= 0
                        || value.indexOf('\n') >= 0
                        || value.indexOf('\0') >= 0) {
                    throw new IOException("Invalid CDN Live TV request header");
                }
                // Caller-supplied credentials and hop-by-hop headers are never forwarded.
                if (value.trim().isEmpty()
                        || name.equalsIgnoreCase("Cookie")
                        || name.equalsIgnoreCase("Cookie2")
                        || name.equalsIgnoreCase("Authorization")
                        || name.equalsIgnoreCase("Proxy-Authorization")
                        || name.equalsIgnoreCase("Host")
                        || name.equalsIgnoreCase("Connection")
                        || name.equalsIgnoreCase("Proxy-Connection")
                        || name.equalsIgnoreCase("Keep-Alive")
                        || name.equalsIgnoreCase("Content-Length")
                        || name.equalsIgnoreCase("Transfer-Encoding")
                        || name.equalsIgnoreCase("TE")
                        || name.equalsIgnoreCase("Trailer")
                        || name.equalsIgnoreCase("Upgrade")
                        || name.equalsIgnoreCase("Accept-Encoding")) {
                    continue;
                }
                // Replaces a default regardless of case, so a caller's user-agent overrides
                // User-Agent while keeping the default key's spelling and position.
                putHeader(headers, name, value);
            }
        }
        return headers;
    }

    /**
     * Linear scan keeps at most one entry per name ignoring case, with the first spelling kept.
     */
    private static void putHeader(Map<String, String> headers, String name, String value) {
        for (Map.Entry<String, String> existing : headers.entrySet()) {
            if (existing.getKey().equalsIgnoreCase(name)) {
                existing.setValue(value);
                return;
            }
        }
        headers.put(name, value);
    }

    /**
     * Returns a copy of the headers with one Cookie entry joining every cookie stored for target
     * with "; "; with no stored cookies the copy is unchanged.
     */
    static Map<String, String> withCookies(
            URI target, Map<String, String> headers, CookieManager cookies) throws IOException {
        Map<String, String> resolved = new LinkedHashMap<>(headers);
        for (Map.Entry<String, List<String>> cookieHeader
                : cookies.get(target, Collections.<String, List<String>>emptyMap()).entrySet()) {
            if ("Cookie".equalsIgnoreCase(cookieHeader.getKey())
                    && !cookieHeader.getValue().isEmpty()) {
                resolved.put("Cookie", String.join("; ", cookieHeader.getValue()));
            }
        }
        return resolved;
    }

    /**
     * Requires exactly the path /api/v1/channels/player/ and a query part, which may be empty; any
     * URL httpsUrl rejects gives false.
     */
    public static boolean isPlayerPageUrl(String value) {
        try {
            URI url = httpsUrl(value);
            return "/api/v1/channels/player/".equals(url.getRawPath())
                    && url.getRawQuery() != null;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Accepts a path such as /secure/api/v1/abc_1/playlist.m3u8 with a query part; the path
     * segment allows 1 to 128 letters, digits, underscores or hyphens.
     */
    public static boolean isManifestUrl(String value) {
        try {
            URI url = httpsUrl(value);
            return url.getRawPath().matches("/secure/api/v1/[A-Za-z0-9_-]{1,128}/playlist\\.m3u8")
                    && url.getRawQuery() != null;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Accepts only HTTPS to the fixed host, without user info or fragment, on the default port or
     * 443, and at most 8192 characters; every rejection becomes an IOException.
     */
    private static URI httpsUrl(String value) throws IOException {
        try {
            if (value == null || value.length() > 8192) {
                throw new IOException("Invalid CDN Live TV URL");
            }
            URI url = new URI(value);
            if (!"https".equalsIgnoreCase(url.getScheme())
                    || !"cdnlivetv.tv".equalsIgnoreCase(url.getHost())
                    || url.getRawUserInfo() != null
                    || url.getRawFragment() != null
                    || (url.getPort() != -1 && url.getPort() != 443)) {
                throw new IOException("Invalid CDN Live TV URL");
            }
            return url;
        } catch (URISyntaxException error) {
            throw new IOException("Invalid CDN Live TV URL");
        }
    }
}
