/*
 * Turns a player page URL into a checked HLS manifest URL and the headers needed to play it.
 * resolve fetches the page with one header set and passes the body to parseSource, which yields a
 * manifest URL. It then fetches that manifest with a narrower header set and returns the
 * manifest's final URL with the cookies gathered from both fetches. Both fetches share one
 * CookieManager and one deadline stored on the instance, so each resolver should run one resolve
 * at a time. Every URL, including each redirect hop, must pass https and then isPlayerPageUrl or
 * isManifestUrl before a connection opens.
 */
package com.caldeza.fihappkolchi.playback.voltra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class StreamXSportsStreamResolver {

    /**
     * The headers are copied into a LinkedHashMap before being wrapped, so later changes to the
     * caller's map are not seen and insertion order is kept.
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

    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 "
                    + "(KHTML, like Gecko) Chrome/147.0.0.0 Mobile Safari/537.36";
    /**
     * Caps page bodies at 524,288 bytes; get caps manifests separately at 65,536 bytes.
     */
    private static final int MAX_PAGE_BYTES = 512 * 1024;
    /**
     * Holds the connection currently open in get, so cancel on another thread can abort it; get
     * clears it to null in its finally block.
     */
    private volatile HttpURLConnection connection;
    private volatile boolean cancelled;
    /**
     * An absolute System.nanoTime value, set once per resolve; timeout derives every connect and
     * read timeout from it.
     */
    private long deadline;

    public Result resolve(String playerPageUrl, Map<String, String> requestHeaders) throws IOException {
        checkCancelled();
        if (!isPlayerPageUrl(playerPageUrl)) {
            throw new IOException("Unsupported StreamX sports player");
        }
        // One 20-second budget covers the page, the manifest and every redirect together, not each
        // request separately.
        deadline = System.nanoTime() + 20_000_000_000L;
        // With ACCEPT_ORIGINAL_SERVER, cookies are stored only when their domain matches the
        // server that set them, so page cookies reach the manifest request only if they also match
        // its host.
        CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        Map<String, String> pageHeaders = requestHeaders(requestHeaders, false);
        // page[0] is the final URL after redirects and page[1] is the body; parseSource checks
        // that final URL again.
        String[] page = get(playerPageUrl, pageHeaders, cookies, false);
        String source = parseSource(page[0], page[1]);
        Map<String, String> mediaHeaders = requestHeaders(requestHeaders, true);
        String[] manifest = get(source, mediaHeaders, cookies, true);
        // Any exception thrown by this check aborts resolve before a Result is built.
        StreamTpStreamResolver.validateManifest(manifest[1]);
        // Cookies are looked up for the final manifest URL, so the returned headers carry the
        // Cookie value that player requests must send.
        return new Result(manifest[0], withCookies(https(manifest[0]), mediaHeaders, cookies));
    }

    /**
     * The flag is set before the abort, so the next checkCancelled throws even when no connection
     * is open. It is never reset, so a cancelled resolver stays unusable.
     */
    public void cancel() { cancelled = true; HttpConnectionCleanup.cancel(connection); }

    private void checkCancelled() throws InterruptedIOException {
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("StreamX extraction cancelled");
        }
    }

    /**
     * Example: with 12,500 ms left it returns 8000, and with 3,200 ms left it returns 3200. Once
     * less than 1 ms remains it throws.
     */
    private int timeout() throws IOException {
        checkCancelled();
        long millis = (deadline - System.nanoTime()) / 1_000_000L;
        if (millis <= 0) throw new InterruptedIOException("StreamX extraction timed out");
        return (int) Math.min(8_000L, millis);
    }

    /**
     * Returns {final URL, body}. The manifest flag selects both the URL allow-list and the size
     * cap.
     */
    private String[] get(String requestUrl, Map<String, String> headers, CookieManager cookies, boolean manifest)
            throws IOException {
        URI target = https(requestUrl);
        int maxBytes = manifest
                ? 65536
                : MAX_PAGE_BYTES;
        for (int redirects = 0; redirects <= 3; redirects++) {
            checkCancelled();
            String targetText = target.toString();
            // Checked on every pass, so each redirect hop must match the same kind of URL as the
            // first request.
            if (manifest ? !isManifestUrl(targetText) : !isPlayerPageUrl(targetText)) {
                throw new IOException("Unsupported StreamX request target");
            }
            HttpURLConnection uc = (HttpURLConnection) target.toURL().openConnection();
            connection = uc;
            try {
                uc.setConnectTimeout(timeout());
                uc.setReadTimeout(timeout());
                // Redirects are followed by hand so that each hop is validated and its cookies are
                // stored.
                uc.setInstanceFollowRedirects(false);
                uc.setUseCaches(false);
                for (Map.Entry<String,String> e : withCookies(target, headers, cookies).entrySet()) {
                    uc.setRequestProperty(e.getKey(), e.getValue());
                }
                checkCancelled();
                int status = uc.getResponseCode();
                // Cookies are stored from every response, redirects included, before the status is
                // checked, so a cookie set by a redirect is sent to the next hop.
                cookies.put(target, uc.getHeaderFields());
                if (status == 301 || status == 302 || status == 303
                        || status == 307 || status == 308) {
                    String location = uc.getHeaderField("Location");
                    // Throws on a fourth consecutive redirect, so at most four requests are made
                    // per call.
                    if (location == null || redirects == 3) {
                        throw new IOException("Invalid StreamX redirect");
                    }
                    target = redirectTarget(target, location, manifest);
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("StreamX returned HTTP " + status);
                }
                // getContentLength returns -1 when the length is unknown, which passes here; the
                // read loop then enforces the cap.
                if (uc.getContentLength() > maxBytes) {
                    throw new IOException("StreamX response is too large");
                }
                try (InputStream in = uc.getInputStream();
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while (true) {
                        // Refreshed before each read, so a single read waits no longer than the
                        // remaining budget and never more than 8 seconds.
                        uc.setReadTimeout(timeout());
                        read = in.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        // Compares against the remaining room instead of summing, so the check
                        // cannot overflow. Example: with a 65,536 cap and 63,000 bytes buffered, a
                        // 4096-byte read exceeds the 2,536 bytes left and fails.
                        if (read > maxBytes - out.size()) {
                            throw new IOException("StreamX response is too large");
                        }
                        out.write(buffer, 0, read);
                    }
                    checkCancelled();
                    // The body is always decoded as UTF-8, whatever charset the response declares.
                    return new String[]{
                            target.toString(),
                            new String(out.toByteArray(), StandardCharsets.UTF_8)
                    };
                }
            } finally { uc.disconnect(); connection = null; }
        }
        throw new IOException("Too many StreamX redirects");
    }

    /**
     * Resolves a relative Location against the current URI, so "/live1.php?stream=b" keeps the
     * current host. IllegalArgumentException from resolve becomes an IOException.
     */
    static URI redirectTarget(URI current, String location, boolean manifest) throws IOException {
        try {
            URI target = https(current.resolve(location).toString());
            if (manifest ? !isManifestUrl(target.toString())
                    : !isPlayerPageUrl(target.toString())) {
                throw new IOException("Unsupported StreamX redirect");
            }
            return target;
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid StreamX redirect");
        }
    }

    static String parseSource(String playerPageUrl, String body) throws IOException {
        // The length limit counts characters, while get's cap counts bytes.
        if (!isPlayerPageUrl(playerPageUrl) || body == null
                || body.length() > MAX_PAGE_BYTES) {
            throw new IOException("Invalid StreamX sports page");
        }
        try {
            String source = StreamXPlaybackDecoder.decode(body);
            if (!isManifestUrl(source)) {
                throw new IOException("Unsupported StreamX HLS source");
            }
            return source;
        } catch (Exception e) {
            throw new IOException("StreamX HLS payload is unavailable");
        }
    }

    /**
     * Defaults are set first, and caller entries then override them by case-insensitive name
     * through putHeader. Example: a caller "user-agent" value replaces the default value but keeps
     * the key spelled "User-Agent". Accept-Encoding is never overridden, so get's byte caps apply
     * to the uncompressed body.
     */
    static Map<String, String> requestHeaders(Map<String, String> source, boolean manifest)
            throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("User-Agent", USER_AGENT);
        headers.put("Accept", "*/*");
        headers.put("Origin", "https://streamxhd.sbs");
        headers.put("Referer", "https://streamxhd.sbs/");
        headers.put("Accept-Encoding", "identity");
        if (source == null) return headers;
        for (Map.Entry<String, String> entry : source.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            // Null or blank entries are skipped quietly. A malformed name or value instead fails
            // the whole call.
            if (name == null || value == null || value.trim().isEmpty()) continue;
            // Names are limited to 1–128 HTTP token characters. Values over 8192 characters or
            // holding CR, LF or NUL are rejected.
            if (!name.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]{1,128}")
                    || value.length() > 8192
                    || value.indexOf('\r') >= 0
                    || value.indexOf('\n') >= 0
                    || value.indexOf('\0') >= 0) {
                throw new IOException("Invalid StreamX request header");
            }
            // Manifest requests only take a few identity headers. Caller cookies,
            // authorization material and connection-scoped fields are never forwarded.
            if (manifest && !name.equalsIgnoreCase("Origin")
                    && !name.equalsIgnoreCase("Referer")
                    && !name.equalsIgnoreCase("User-Agent")
                    && !name.equalsIgnoreCase("Accept")
                    && !name.equalsIgnoreCase("Accept-Language")) continue;
            if (name.equalsIgnoreCase("Cookie") || name.equalsIgnoreCase("Cookie2")
                    || name.equalsIgnoreCase("Authorization")
                    || name.equalsIgnoreCase("Proxy-Authorization")
                    || name.equalsIgnoreCase("Host")
                    || name.equalsIgnoreCase("Connection")
                    || name.equalsIgnoreCase("Proxy-Connection")
                    || name.equalsIgnoreCase("Content-Length")
                    || name.equalsIgnoreCase("Transfer-Encoding")
                    || name.equalsIgnoreCase("Accept-Encoding")
                    || name.equalsIgnoreCase("TE")
                    || name.equalsIgnoreCase("Trailer")
                    || name.equalsIgnoreCase("Upgrade")
                    || name.equalsIgnoreCase("Keep-Alive")) continue;
            putHeader(headers, name, value);
        }
        return headers;
    }

    /**
     * Scans linearly without regard to case; on a match it replaces the value and keeps the key's
     * first spelling.
     */
    private static void putHeader(
            Map<String, String> headers,
            String name,
            String value
    ) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey())) {
                entry.setValue(value);
                return;
            }
        }
        headers.put(name, value);
    }

    /**
     * Returns a new map. The stored cookies for the URI are joined with "; " into a Cookie entry,
     * which replaces any existing entry only if its key is spelled exactly "Cookie".
     */
    static Map<String, String> withCookies(URI uri, Map<String, String> headers, CookieManager cookies)
            throws IOException {
        Map<String, String> merged = new LinkedHashMap<>(headers);
        Map<String, java.util.List<String>> fields = cookies.get(uri, Collections.emptyMap());
        for (Map.Entry<String, java.util.List<String>> field : fields.entrySet()) {
            if ("Cookie".equalsIgnoreCase(field.getKey()) && !field.getValue().isEmpty()) {
                merged.put("Cookie", String.join("; ", field.getValue()));
            }
        }
        return merged;
    }

    /**
     * Accepts only https, the fixed host, the exact path and a query that is exactly "stream="
     * followed by 1–128 letters, digits, underscores or hyphens. Any rejection by https yields
     * false.
     */
    public static boolean isPlayerPageUrl(String value) {
        try {
            URI uri = https(value);
            return "streamxhd.sbs".equalsIgnoreCase(uri.getHost())
                    && "/live1.php".equals(uri.getRawPath())
                    && uri.getRawQuery() != null
                    && uri.getRawQuery().matches("stream=[A-Za-z0-9_-]{1,128}");
        } catch (IOException e) { return false; }
    }

    /**
     * Needs one or more host labels before the fixed domain, and a path of an optional "global/"
     * segment, one id segment, then either index.m3u8 or a tracks-v…a…/mono.m3u8 file.
     */
    public static boolean isManifestUrl(String value) {
        try {
            URI uri = https(value);
            return uri.getHost().toLowerCase(Locale.ROOT)
                    .matches("(?:[a-z0-9-]{1,63}\\.)+futlivehd\\.com")
                    && uri.getRawPath().matches("/(?:global/)?[A-Za-z0-9_-]{1,128}/(?:index\\.m3u8|tracks-v[0-9]{1,3}a[0-9]{1,3}/mono\\.m3u8)");
        } catch (IOException e) { return false; }
    }

    /**
     * Port -1 means no port was given, so only the default and 443 pass. User info, fragments and
     * values over 8192 characters are refused.
     */
    private static URI https(String value) throws IOException {
        try {
            if (value == null || value.length() > 8192) throw new IOException("Invalid StreamX URL");
            URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getRawUserInfo() != null || uri.getRawFragment() != null
                    || uri.getPort() != -1 && uri.getPort() != 443) {
                throw new IOException("Invalid StreamX URL");
            }
            return uri;
        } catch (URISyntaxException e) { throw new IOException("Invalid StreamX URL"); }
    }
}
