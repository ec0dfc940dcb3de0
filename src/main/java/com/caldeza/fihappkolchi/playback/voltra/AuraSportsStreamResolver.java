/*
 * Turns an AuraSports embed URL into a stream manifest URL by walking a chain of at most six HTML
 * pages linked by iframes. `resolve` starts a fresh 30-second deadline and fetches each page with
 * headers from `requestHeaders`. It then asks `streamFromPage` whether that page is a player page
 * with a manifest; if it is not, `resolve` follows the single allowed iframe that `nextPageUrl`
 * picks, sending the previous page as the referer. Host and path allowlists decide which pages may
 * be visited and which manifests are accepted. `cancel` may be called from another thread and ends
 * the current fetch.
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
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AuraSportsStreamResolver {
    private static final long TIMEOUT_NANOS = 30L * 1_000_000_000L;
    /**
     * 512 KiB (524,288 bytes) is the raw-byte limit per fetched page; `checkPage` also compares
     * decoded text length against it.
     */
    private static final int MAX_HTML_BYTES = 512 * 1024;
    private static final int MAX_PAGES = 6;
    /**
     * Default browser User-Agent; `requestHeaders` lets a caller-supplied User-Agent replace it.
     */
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/147.0.0.0 Mobile Safari/537.36";

    // Player iframe markup and the explicit stream source variables.
    private static final Pattern IFRAME = Pattern.compile(
            "<iframe\\b[^>]*?\\bsrc\\s*=\\s*(['\"])([^'\"]{1,8192})\\1", Pattern.CASE_INSENSITIVE);
    /**
     * Matches a statement like `const streamUrl = "...";`. Group 2 is the URL, and the
     * back-reference makes the closing quote match the opening one.
     */
    private static final Pattern SOURCE = Pattern.compile(
            "\\bconst\\s+streamUrl\\s*=\\s*(['\"])([^'\"]{1,8192})\\1\\s*;");
    /**
     * Same shape for `cdnUrl`; this pattern is used only on embedcenter.st player pages.
     */
    private static final Pattern CDN_SOURCE = Pattern.compile(
            "\\bconst\\s+cdnUrl\\s*=\\s*(['\"])([^'\"]{1,8192})\\1\\s*;");

    private volatile HttpURLConnection connection;
    private volatile boolean cancelled;
    /**
     * Not volatile; it is written in `resolve` before any fetch reads it.
     */
    private long deadline;

    /**
     * The headers argument may be null, because `requestHeaders` skips a null map.
     */
    public Result resolve(String embedUrl, Map<String, String> headers) throws Exception {
        checkCancelled();
        URI firstUrl = httpsUrl(embedUrl);
        if (!isProviderUrl(embedUrl)) throw new IOException("Invalid AuraSports embed URL");
        // Set only after the URL checks pass, so each `resolve` call gets its own 30 seconds.
        deadline = System.nanoTime() + TIMEOUT_NANOS;
        Set<URI> visited = new HashSet<>();
        URI currentUrl = firstUrl;
        URI referer = null;

        for (int page = 0; page < MAX_PAGES; page++) {
            checkCancelled();
            // A page URL seen before means the iframes form a loop; the chain fails instead of
            // fetching it again.
            if (!visited.add(currentUrl)) throw new IOException("AuraSports player frame loop");
            String html = get(currentUrl, requestHeaders(
                    embedUrl, currentUrl.toString(), referer == null
                            ? null : referer.toString(), headers));
            // Returns null for an allowed non-player page; throws for a player page without a
            // valid source.
            Result stream = streamFromPage(currentUrl.toString(), html);
            if (stream != null) return stream;
            // `nextPageUrl` throws when the page has no allowed iframe or more than one different
            // one, which ends the chain.
            URI next = httpsUrl(nextPageUrl(currentUrl.toString(), html));
            referer = currentUrl;
            currentUrl = next;
        }
        // Reached only after six pages, none of which was a player page.
        throw new IOException("Too many AuraSports player frames");
    }

    public void cancel() { cancelled = true; HttpConnectionCleanup.cancel(connection); }

    private void checkCancelled() throws InterruptedIOException {
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("AuraSports extraction cancelled");
        }
    }

    /**
     * Returns the smaller of 12,000 ms and the time left, after checking for cancellation.
     */
    private int remainingTimeout() throws IOException {
        checkCancelled();
        long millis = (deadline - System.nanoTime()) / 1_000_000L;
        if (millis <= 0) throw new SocketTimeoutException("AuraSports extraction timed out");
        return (int) Math.min(12_000L, millis);
    }

    private String get(URI url, Map<String, String> headers) throws Exception {
        HttpURLConnection current = (HttpURLConnection) url.toURL().openConnection();
        connection = current;
        try {
            current.setConnectTimeout(remainingTimeout());
            current.setReadTimeout(remainingTimeout());
            // Redirects are not followed, so any 3xx reply fails with the status error below.
            current.setInstanceFollowRedirects(false);
            current.setUseCaches(false);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                current.setRequestProperty(header.getKey(), header.getValue());
            }
            int status = current.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("AuraSports returned HTTP " + status);
            }
            try (InputStream input = current.getInputStream();
                 ByteArrayOutputStream data = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Rechecks cancellation and the deadline after each chunk arrives.
                    remainingTimeout();
                    if (read > MAX_HTML_BYTES - data.size()) {
                        throw new IOException("AuraSports player page is too large");
                    }
                    data.write(buffer, 0, read);
                }
                // A decoder from `newDecoder` reports malformed input, so invalid UTF-8 throws a
                // `CharacterCodingException` instead of being replaced.
                return StandardCharsets.UTF_8.newDecoder()
                        .decode(ByteBuffer.wrap(data.toByteArray())).toString();
            }
        } finally {
            current.disconnect();
            connection = null;
        }
    }

    /**
     * The first two URLs must be valid https; an invalid one throws.
     */
    static Map<String, String> requestHeaders(String embedUrl, String currentUrl,
                                              String refererUrl,
                                              Map<String, String> upstreamHeaders)
            throws IOException {
        URI embed = httpsUrl(embedUrl);
        URI current = httpsUrl(currentUrl);
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("User-Agent", USER_AGENT);
        headers.put("Accept", "*/*");
        if (upstreamHeaders != null) {
            for (Map.Entry<String, String> header : upstreamHeaders.entrySet()) {
                String name = header.getKey();
                String value = header.getValue();
                if (name == null || value == null || name.trim().isEmpty()) continue;
                // All caller headers pass only while the current page is on the embed host. On
                // other hosts only User-Agent, Accept and Accept-Language pass. The check compares
                // hosts only.
                boolean sameOrigin = sameOrigin(embed, current);
                if (!sameOrigin && !"User-Agent".equalsIgnoreCase(name)
                        && !"Accept".equalsIgnoreCase(name)
                        && !"Accept-Language".equalsIgnoreCase(name)) {
                    continue;
                }
                // A header of the same name in any letter case is replaced, so "user-agent"
                // overrides the default.
                putHeader(headers, name, value);
            }
        }
        if (refererUrl != null) {
            URI referer = httpsUrl(refererUrl);
            putHeader(headers, "Referer", sameOrigin(referer, current)
                    ? referer.toString() : origin(referer) + "/");
            putHeader(headers, "Origin", origin(referer));
        }
        // Ask for uncompressed bodies so the page size limit applies to the raw bytes.
        putHeader(headers, "Accept-Encoding", "identity");
        return headers;
    }

    /**
     * Scans every iframe. Frames that fail to resolve or are not allowed are skipped, repeated
     * copies of one URL are fine, and two different allowed frames are an error.
     */
    static String nextPageUrl(String currentUrl, String html) throws IOException {
        URI current = allowedPage(currentUrl);
        checkPage(html);
        Matcher frame = IFRAME.matcher(html);
        String found = null;
        while (frame.find()) {
            String candidate;
            try {
                // Entity and JavaScript escapes are undone before the src is resolved against the
                // current page, so relative frame URLs work.
                candidate = allowedPage(current.resolve(unescape(frame.group(2))).toString()).toString();
            } catch (IllegalArgumentException | IOException skippedUnsupportedFrame) {
                // Frames on unsupported hosts are skipped.
                continue;
            }
            if (found != null && !found.equals(candidate)) {
                throw new IOException("Ambiguous AuraSports player frames");
            }
            found = candidate;
        }
        if (found == null) {
            throw new IOException("Unsupported AuraSports player frame");
        }
        return found;
    }

    static Result streamFromPage(String pageUrl, String html) throws IOException {
        URI page = allowedPage(pageUrl);
        checkPage(html);
        // The page has already passed `allowedPage`, so null here means "keep walking" rather than
        // an invalid page.
        if (!isPlayerPageUrl(pageUrl)) return null;
        boolean centerPage = "embedcenter.st".equalsIgnoreCase(page.getHost());
        Matcher source = (centerPage ? CDN_SOURCE : SOURCE).matcher(html);
        if (!source.find()) {
            throw new IOException("AuraSports player source is missing");
        }
        String rawManifest;
        try {
            rawManifest = page.resolve(unescape(source.group(2))).toString();
        } catch (IllegalArgumentException exception) {
            throw new IOException("Invalid AuraSports media URL", exception);
        }
        // A second matching assignment is rejected. On 247.aurasportsplayer.cfd pages,
        // `isManifestUrl` plus the same-host check leaves only /live/N.m3u8 on that host. On
        // embedcenter.st pages, only the edgestream3.pro JSON path is accepted.
        if (source.find()
                || (centerPage ? !isJsonManifestUrl(rawManifest)
                : !isManifestUrl(rawManifest) || !sameOrigin(page, httpsUrl(rawManifest)))) {
            throw new IOException("Invalid AuraSports manifest URL");
        }
        // The player page becomes the referer and its origin becomes the origin for later manifest
        // requests.
        return new Result(rawManifest, page.toString(), origin(page));
    }

    /**
     * The suffix check starts with a dot, so a host such as xaurasports.xyz does not match.
     */
    public static boolean isProviderUrl(String rawUrl) {
        try {
            URI url = httpsUrl(rawUrl);
            String host = url.getHost().toLowerCase(Locale.ROOT);
            return host.equals("aurasports.xyz") || host.endsWith(".aurasports.xyz")
                    || host.equals("aurasportsplayer.cfd")
                    || host.endsWith(".aurasportsplayer.cfd");
        } catch (IOException exception) {
            return false;
        }
    }

    /**
     * For 247.aurasportsplayer.cfd, the path must be /player/ followed by 1 to 12 digits and an
     * optional slash. For embedcenter.st, the path must be exactly /embed/hls_co.php.
     */
    public static boolean isPlayerPageUrl(String rawUrl) {
        try {
            URI url = httpsUrl(rawUrl);
            String path = url.getRawPath();
            if (path == null) return false;
            if ("247.aurasportsplayer.cfd".equalsIgnoreCase(url.getHost())) {
                return path.matches("/player/[0-9]{1,12}/?");
            }
            return "embedcenter.st".equalsIgnoreCase(url.getHost())
                    && "/embed/hls_co.php".equals(path);
        } catch (IOException exception) {
            return false;
        }
    }

    public static boolean isManifestUrl(String rawUrl) {
        if (isJsonManifestUrl(rawUrl)) return true;
        try {
            URI url = httpsUrl(rawUrl);
            return "247.aurasportsplayer.cfd".equalsIgnoreCase(url.getHost())
                    && url.getRawPath() != null
                    && url.getRawPath().matches("/live/[0-9]{1,12}\\.m3u8");
        } catch (IOException exception) {
            return false;
        }
    }

    /**
     * The path needs an access token of up to 2,048 characters and a file name of up to 512
     * characters, both limited to letters, digits, '_' and '-'.
     */
    public static boolean isJsonManifestUrl(String rawUrl) {
        try {
            URI url = httpsUrl(rawUrl);
            return "edgestream3.pro".equalsIgnoreCase(url.getHost())
                    && url.getRawPath() != null
                    && url.getRawPath().matches(
                    "/sh/access/[A-Za-z0-9_-]{1,2048}/cdn/hls/[A-Za-z0-9_-]{1,512}\\.json");
        } catch (IOException exception) {
            return false;
        }
    }

    /**
     * Allows provider hosts with any path, frame.embedme.cfd with any path, and streamec.st or
     * embedcenter.st only under /embed/<name>.php.
     */
    private static URI allowedPage(String rawUrl) throws IOException {
        URI url = httpsUrl(rawUrl);
        boolean alternateCenterPage = ("streamec.st".equalsIgnoreCase(url.getHost())
                || "embedcenter.st".equalsIgnoreCase(url.getHost()))
                && url.getRawPath() != null
                && url.getRawPath().matches("/embed/[A-Za-z0-9_-]+\\.php");
        if (!isProviderUrl(rawUrl) && !"frame.embedme.cfd".equalsIgnoreCase(url.getHost())
                && !alternateCenterPage)
            throw new IOException("Unsupported AuraSports player host");
        return url;
    }

    private static void checkPage(String html) throws IOException {
        if (html == null || html.length() > MAX_HTML_BYTES) {
            throw new IOException("Invalid AuraSports player page");
        }
    }

    /**
     * For example, "a\/b&amp;c" becomes "a/b&c".
     */
    private static String unescape(String value) {
        return value.replace("&amp;", "&").replace("&#38;", "&")
                .replace("&#x26;", "&").replace("\\/", "/").replace("\\u0026", "&");
    }

    private static URI httpsUrl(String raw) throws IOException {
        try {
            if (raw == null || raw.length() > 8192) throw new IOException("Invalid AuraSports URL");
            URI url = new URI(raw);
            if (!"https".equalsIgnoreCase(url.getScheme()) || url.getHost() == null
                    || url.getRawUserInfo() != null || url.getRawFragment() != null
                    || (url.getPort() != -1 && url.getPort() != 443)) {
                throw new IOException("Invalid AuraSports HTTPS URL");
            }
            return url;
        } catch (URISyntaxException exception) {
            throw new IOException("Invalid AuraSports URL", exception);
        }
    }

    private static String origin(URI url) throws IOException {
        try {
            return new URI("https", null, url.getHost(), url.getPort(), null, null, null).toString();
        } catch (URISyntaxException exception) {
            throw new IOException("Invalid AuraSports origin", exception);
        }
    }

    /**
     * Only hosts are compared, ignoring case; the port is ignored.
     */
    private static boolean sameOrigin(URI first, URI second) {
        return first.getHost().equalsIgnoreCase(second.getHost());
    }

    private static void putHeader(Map<String, String> headers, String name, String value) {
        // Existing names are removed ignoring case, so the map never holds two spellings of one
        // header.
        headers.keySet().removeIf(existing -> existing.equalsIgnoreCase(name));
        headers.put(name, value);
    }

    /**
     * Immutable result holding the manifest URL, plus the referer and origin to send with it.
     */
    public static final class Result {
        private final String url, referer, origin;
        private Result(String url, String referer, String origin) {
            this.url = url; this.referer = referer; this.origin = origin;
        }
        public String getUrl() { return url; }
        public String getReferer() { return referer; }
        public String getOrigin() { return origin; }
    }
}
