/*
 * Turns a supported blog page or player URL into a checked playlist URL plus the headers to fetch
 * it with. For a blog page, resolve downloads the page and takes the first iframe whose src passes
 * manifestFromPlayer. It then decodes the playlist URL from the player's single url= parameter and
 * downloads it so StreamTpStreamResolver.validateManifest can check the body before anything is
 * returned. Every request goes through get, which shares one deadline and one in-flight connection
 * field with cancel, so another thread can abort the work. All URL parsing goes through https.
 */
package com.caldeza.fihappkolchi.playback.voltra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OnDemandAlternateResolver {
    /**
     * Byte cap for the blog page download, and the character cap nestedPlayerUrl applies to the
     * page text.
     */
    private static final int MAX_PAGE = 262144;
    /**
     * Origin passed to mediaHeaders when building the headers for the playlist request and the
     * returned Result.
     */
    private static final String VILOUD = "https://player.viloud.tv";

    public static final class Result {
        private final String url;
        private final Map<String, String> headers;

        Result(String url, Map<String, String> headers) {
            this.url = url;
            // Copied into a LinkedHashMap so header order is kept and later changes to the
            // caller's map do not show through the read-only view.
            this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(headers));
        }

        public String getUrl() {
            return url;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }
    }

    /**
     * Comments and script or style blocks are removed before the iframe search, so iframe markup
     * inside them is never picked; DOTALL lets a block span lines and the lazy .*? stops at the
     * first closing tag.
     */
    private static final Pattern IGNORED = Pattern.compile(
            "<!--.*?-->|<(?:script|style)\\b[^>]*>.*?</(?:script|style)\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern FRAME = Pattern.compile(
            "<iframe\\b[^>]{0,4096}?\\ssrc\\s*=\\s*(['\"])([^'\"]{1,4096})\\1",
            Pattern.CASE_INSENSITIVE);

    private volatile boolean cancelled;
    /**
     * The request currently in flight, kept so cancel can disconnect it from another thread.
     */
    private volatile HttpURLConnection connection;
    /**
     * Absolute System.nanoTime limit, set once per resolve before any request is made.
     */
    private long deadline;

    public Result resolve(String url, Map<String, String> requestHeaders, long maxNanoTime)
            throws IOException {
        checkCancelled();
        if (!isPlayerPageUrl(url)) {
            throw new IOException("Unsupported OnDemand alternate player");
        }
        // The earlier of the caller's limit and 15 s from now; a caller limit 30 s away becomes 15
        // s.
        deadline = Math.min(maxNanoTime, System.nanoTime() + 15_000_000_000L);
        String playerUrl = isBlogspotUrl(url) ? nestedPlayerUrl(get(url,
                OnDemandStreamResolver.initialHeaders(requestHeaders), MAX_PAGE)) : url;
        String manifest = manifestFromPlayer(playerUrl);
        Map<String, String> headers = OnDemandStreamResolver.mediaHeaders(
                VILOUD + "/", requestHeaders);
        // The body is only validated and then dropped; the caller receives the URL and fetches the
        // playlist itself.
        StreamTpStreamResolver.validateManifest(get(manifest, headers, 64 * 1024));
        // Checked again so a cancel that arrives during validation still ends in an exception
        // instead of a result.
        checkCancelled();
        return new Result(manifest, headers);
    }

    public void cancel() {
        cancelled = true;
        HttpConnectionCleanup.cancel(connection);
    }

    private void checkCancelled() throws InterruptedIOException {
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("OnDemand alternate extraction cancelled");
        }
    }

    /**
     * Milliseconds left before the deadline, capped at 6000; with 4.5 s left it returns 4500, and
     * with 20 s left it returns 6000, so the int cast cannot overflow.
     */
    private int timeout() throws IOException {
        checkCancelled();
        long remaining = (deadline - System.nanoTime()) / 1_000_000L;
        if (remaining <= 0) {
            throw new InterruptedIOException("OnDemand alternate extraction timed out");
        }
        return (int) Math.min(6_000L, remaining);
    }

    private String get(String url, Map<String, String> headers, int maxBytes) throws IOException {
        return get(url, headers, maxBytes, true);
    }

    private String get(String url, Map<String, String> headers, int maxBytes,
                       boolean followMobileRedirect) throws IOException {
        HttpURLConnection current = (HttpURLConnection) https(url).toURL().openConnection();
        // Published before any I/O so that cancel can reach a connection that is still blocked
        // connecting.
        connection = current;
        try {
            current.setConnectTimeout(timeout());
            current.setReadTimeout(timeout());
            current.setUseCaches(false);
            // Redirects are handled by hand so that only the one mobile redirect accepted by
            // mobileRedirectUrl is followed.
            current.setInstanceFollowRedirects(false);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                current.setRequestProperty(header.getKey(), header.getValue());
            }
            int status = current.getResponseCode();
            if (followMobileRedirect && (status == 301 || status == 302 || status == 303
                    || status == 307 || status == 308)) {
                String next = mobileRedirectUrl(url, current.getHeaderField("Location"));
                current.disconnect();
                // The follow-up request passes false, so a second redirect reaches the status
                // check and fails; redirects from a player or playlist URL are rejected earlier by
                // mobileRedirectUrl.
                return get(next, headers, maxBytes, false);
            }
            if (status != 200) {
                throw new IOException("OnDemand alternate returned HTTP " + status);
            }
            try (InputStream input = current.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                while (true) {
                    // Resetting the read timeout before each read keeps a slowly trickling
                    // response from running past the deadline.
                    current.setReadTimeout(timeout());
                    int read = input.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    // Written as a subtraction so the int sum cannot overflow; with maxBytes
                    // 65536, size 63488 and read 4096, 4096 > 2048 throws.
                    if (read > maxBytes - output.size()) {
                        throw new IOException("OnDemand alternate response is too large");
                    }
                    output.write(buffer, 0, read);
                }
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            current.disconnect();
            connection = null;
        }
    }

    /**
     * Returns the first iframe src that is a valid player URL; iframes that fail validation are
     * skipped.
     */
    static String nestedPlayerUrl(String html) throws IOException {
        if (html == null || html.length() > MAX_PAGE) {
            throw new IOException("Invalid OnDemand alternate page");
        }
        Matcher frames = FRAME.matcher(IGNORED.matcher(html).replaceAll(""));
        while (frames.find()) {
            String candidate = frames.group(2).replace("&amp;", "&");
            try {
                manifestFromPlayer(candidate);
                return candidate;
            } catch (IOException ignored) {
                // Skip iframes that are not the expected player.
            }
        }
        throw new IOException("OnDemand alternate player is missing");
    }

    /**
     * Accepts only the player host with path /embed/play and a query that is exactly one url=
     * parameter, then percent-decodes that parameter and requires the result to be a playlist URL.
     */
    static String manifestFromPlayer(String url) throws IOException {
        URI player = https(url);
        String rawQuery = player.getRawQuery();
        if (!"player.viloud.tv".equalsIgnoreCase(player.getHost())
                || !"/embed/play".equals(player.getRawPath())
                || rawQuery == null || !rawQuery.startsWith("url=")
                || rawQuery.indexOf('&') >= 0) {
            throw new IOException("Unsupported OnDemand alternate iframe");
        }
        String manifest;
        try {
            // The "UTF-8" overload reports a bad percent escape as IllegalArgumentException, which
            // is turned into an IOException here.
            manifest = URLDecoder.decode(rawQuery.substring(4), "UTF-8");
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid OnDemand alternate source");
        }
        if (!isManifestUrl(manifest)) {
            throw new IOException("Unsupported OnDemand alternate source");
        }
        return manifest;
    }

    /**
     * Never throws: a blog page or a direct player URL gives true, and anything else, including
     * null, gives false.
     */
    public static boolean isPlayerPageUrl(String url) {
        if (isBlogspotUrl(url)) {
            return true;
        }
        try {
            manifestFromPlayer(url);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    public static boolean isPlayerUrl(String url) {
        return isPlayerPageUrl(url);
    }

    /**
     * Allows only a redirect that keeps the same host and path and appends &m=1 to the id query;
     * from ?id=abc, a Location of ?id=abc&m=1 passes and ?id=abc&m=2 fails.
     */
    static String mobileRedirectUrl(String pageUrl, String location) throws IOException {
        URI page = https(pageUrl);
        // The pattern has no &m=1 suffix, so a page that is already on the mobile variant cannot
        // redirect again; getRawQuery is non-null here because isBlogspotUrl required it.
        if (!isBlogspotUrl(pageUrl) || !page.getRawQuery().matches("id=[A-Za-z0-9]{1,16}")
                || location == null || location.length() > 8_192) {
            throw new IOException("Unsupported OnDemand alternate redirect");
        }
        URI target;
        try {
            // A Location that is only a query gets the page path prepended, so it resolves to the
            // same path and does not depend on how URI.resolve treats references with an empty
            // path.
            target = https(page.resolve(
                    location.startsWith("?") ? page.getRawPath() + location : location).toString());
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid OnDemand alternate redirect");
        }
        if (!page.getHost().equalsIgnoreCase(target.getHost())
                || !page.getRawPath().equals(target.getRawPath())
                || !(page.getRawQuery() + "&m=1").equals(target.getRawQuery())) {
            throw new IOException("Unsupported OnDemand alternate redirect");
        }
        return target.toString();
    }

    /**
     * Accepts only the fixed blog host and path with an id of 1 to 16 letters or digits,
     * optionally followed by &m=1.
     */
    private static boolean isBlogspotUrl(String url) {
        try {
            URI uri = https(url);
            return "tv-bu1.blogspot.com".equalsIgnoreCase(uri.getHost())
                    && "/p/e1.html".equals(uri.getRawPath())
                    && uri.getRawQuery() != null
                    && uri.getRawQuery().matches("id=[A-Za-z0-9]{1,16}(?:&m=1)?");
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Accepts only the fixed host with a file named ncaa plus 1 to 4 digits and .m3u8, and no
     * query.
     */
    public static boolean isManifestUrl(String url) {
        try {
            URI uri = https(url);
            return "admin.formaturamaxi.com.br".equalsIgnoreCase(uri.getHost())
                    && uri.getRawPath() != null
                    && uri.getRawPath().matches("/ncaa[0-9]{1,4}\\.m3u8")
                    && uri.getRawQuery() == null;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Central URL check: at most 8192 characters, https scheme, a host, no user info or fragment,
     * and either no port or 443.
     */
    private static URI https(String url) throws IOException {
        try {
            if (url == null || url.length() > 8_192) {
                throw new IOException("Invalid OnDemand alternate URL");
            }
            URI uri = new URI(url);
            // The && binds tighter than ||, so the last clause rejects only an explicit port other
            // than 443.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getRawUserInfo() != null || uri.getRawFragment() != null
                    || uri.getPort() != -1 && uri.getPort() != 443) {
                throw new IOException("Invalid OnDemand alternate URL");
            }
            return uri;
        } catch (URISyntaxException e) {
            throw new IOException("Invalid OnDemand alternate URL");
        }
    }
}
