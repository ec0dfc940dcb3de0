/*
 * Turns a Cinevid channel player page, or a direct vidcdn.vip API address, into a playable HLS
 * playlist address plus the headers to fetch it with. resolve works out the channel id and tries
 * the API variants in order. For each one it reads the JSON reply's streamUrl and downloads that
 * playlist to validate it, and the first playlist that passes is returned. Every request goes
 * through get, which only accepts URLs that match the strict host and path shapes of the static
 * predicates. One 15 second deadline covers all attempts, and cancel may be called from another
 * thread to abort the request in flight.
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
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Resolves Cinevid channel players through their vetted HTTPS Vidcdn API. */
public final class CinevidStreamResolver {
    /**
     * Cap on a JSON API reply in bytes (16 KiB); parseSource applies the same number to the
     * decoded string's length.
     */
    private static final int MAX_API_BYTES = 16 * 1024;
    private static final String API_ORIGIN = "https://vidcdn.vip";
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) "
            + "Chrome/147.0.0.0 Mobile Safari/537.36";

    /**
     * Creates the connections used by get; the public constructor opens them from the URL, and the
     * package-private one lets another opener be supplied.
     */
    private final ConnectionOpener opener;
    /**
     * The request in progress, published so that cancel on another thread can disconnect it; null
     * between requests.
     */
    private volatile HttpURLConnection connection;
    private volatile boolean cancelled;
    /**
     * Absolute System.nanoTime limit for the current resolve call; only the resolving thread
     * writes and reads it.
     */
    private long deadline;

    public static final class Result {
        private final String url;
        private final Map<String, String> headers;

        Result(String url, Map<String, String> headers) {
            this.url = url;
            // Copies the map so later changes by the caller do not show through, then wraps it
            // read-only while keeping insertion order.
            this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(headers));
        }

        public String getUrl() {
            return url;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }
    }

    interface ConnectionOpener {
        HttpURLConnection open(URI uri) throws IOException;
    }

    public CinevidStreamResolver() {
        this(uri -> (HttpURLConnection) uri.toURL().openConnection());
    }

    CinevidStreamResolver(ConnectionOpener opener) {
        this.opener = opener;
    }

    public Result resolve(String playerUrl, Map<String, String> sourceHeaders) throws IOException {
        checkCancelled();
        String apiUrl = streamApiUrl(playerUrl);
        String channel = apiUrl.substring(apiUrl.lastIndexOf('/') + 1);
        // The LinkedHashSet keeps the try order and drops duplicates: a player page gives stream,
        // tms, tvn, cdn-live (four tries), while an input of .../api/tvn/foo is tried first, then
        // stream, tms, cdn-live.
        LinkedHashSet<String> apis = new LinkedHashSet<>();
        apis.add(apiUrl);
        for (String variant : new String[] {"stream", "tms", "tvn", "cdn-live"}) {
            apis.add(API_ORIGIN + "/api/" + variant + "/" + channel);
        }
        deadline = System.nanoTime() + 15_000_000_000L;
        Map<String, String> headers = requestHeaders(playerUrl, sourceHeaders);
        IOException lastError = null;
        for (String api : apis) {
            checkCancelled();
            try {
                String manifest = parseSource(get(api, headers, MAX_API_BYTES));
                StreamTpStreamResolver.validateManifest(get(manifest, headers, 64 * 1024));
                checkCancelled();
                return new Result(manifest, headers);
            } catch (IOException ignored) {
                checkCancelled();
                lastError = ignored;
            }
        }
        throw new IOException("Cinevid returned no playable HLS playlist", lastError);
    }

    public void cancel() {
        // The flag is set before disconnecting, so a check after the aborted read reports
        // cancellation instead of moving on to the next API.
        cancelled = true;
        HttpConnectionCleanup.cancel(connection);
    }

    private void checkCancelled() throws InterruptedIOException {
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Cinevid extraction cancelled");
        }
    }

    private int remainingTimeout() throws IOException {
        checkCancelled();
        long remaining = (deadline - System.nanoTime()) / 1_000_000L;
        if (remaining <= 0) {
            throw new SocketTimeoutException("Cinevid extraction timed out");
        }
        // Caps each timeout at 5 seconds: with 12300 ms left it returns 5000, and with 800 ms left
        // it returns 800.
        return (int) Math.min(5_000L, remaining);
    }

    private String get(
            String url, Map<String, String> headers, int maxBytes) throws IOException {
        // Refuses anything that is not an API or manifest address, so a streamUrl taken from a
        // reply cannot send the request to another host or path.
        if (!isStreamApiUrl(url) && !isManifestUrl(url)) {
            throw new IOException("Unsupported Cinevid request target");
        }
        HttpURLConnection currentConnection = opener.open(httpsUrl(url));
        connection = currentConnection;
        try {
            currentConnection.setConnectTimeout(remainingTimeout());
            currentConnection.setReadTimeout(remainingTimeout());
            currentConnection.setUseCaches(false);
            // Redirects are not followed; a 3xx arrives as a non-200 status and fails the attempt.
            currentConnection.setInstanceFollowRedirects(false);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                currentConnection.setRequestProperty(header.getKey(), header.getValue());
            }
            int status = currentConnection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Cinevid returned HTTP " + status);
            }
            try (InputStream input = currentConnection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                while (true) {
                    // Each read gets only what is left of the overall deadline.
                    currentConnection.setReadTimeout(remainingTimeout());
                    int read = input.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    // Checked before writing, so a body exactly at maxBytes passes: with 14000
                    // bytes held and a 16384 cap, a 4096-byte read exceeds the 2384 left and
                    // throws.
                    if (read > maxBytes - output.size()) {
                        throw new IOException("Cinevid response is too large");
                    }
                    output.write(buffer, 0, read);
                }
                checkCancelled();
                // Decoding waits until all bytes have arrived, so multibyte characters split
                // across reads stay intact.
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            currentConnection.disconnect();
            connection = null;
        }
    }

    static String streamApiUrl(String playerUrl) throws IOException {
        if (isStreamApiUrl(playerUrl)) return playerUrl;
        if (!isPlayerPageUrl(playerUrl)) throw new IOException("Unsupported Cinevid player URL");
        // The path is /embed/channel/<id>, and dropping that 15-character prefix leaves the id.
        return API_ORIGIN + "/api/stream/" + httpsUrl(playerUrl).getRawPath().substring(15);
    }

    static String parseSource(String body) throws IOException {
        if (body == null || body.length() > MAX_API_BYTES) {
            throw new IOException("Invalid Cinevid stream response");
        }
        try {
            Object value = new JSONObject(body).opt("streamUrl");
            if (!(value instanceof String)) {
                throw new IOException("Cinevid stream URL is missing");
            }
            // A relative streamUrl such as /stream/ followed by 32 hex characters is resolved
            // against the API origin; an absolute one is kept and must still pass isManifestUrl. A
            // missing key, JSON null or a non-string value has already been rejected above.
            String playlist = new URI(API_ORIGIN).resolve((String) value).toString();
            if (!isManifestUrl(playlist)) {
                throw new IOException("Unsupported Cinevid manifest URL");
            }
            return playlist;
        } catch (JSONException | URISyntaxException | IllegalArgumentException e) {
            throw new IOException("Invalid Cinevid stream response");
        }
    }

    static Map<String, String> requestHeaders(
            String playerUrl, Map<String, String> sourceHeaders) throws IOException {
        if (!isPlayerPageUrl(playerUrl) && !isStreamApiUrl(playerUrl)) {
            throw new IOException("Invalid Cinevid player URL");
        }
        // Fixed defaults go in first, and supplied headers can override them case-insensitively
        // through putHeader, except for the names skipped below.
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        headers.put("User-Agent", USER_AGENT);
        headers.put("Accept", "*/*");
        headers.put("Origin", "https://cinevid.st");
        headers.put("Referer", "https://cinevid.st/");
        headers.put("Accept-Encoding", "identity");
        if (sourceHeaders != null) {
            for (Map.Entry<String, String> source : sourceHeaders.entrySet()) {
                String name = source.getKey();
                String value = source.getValue();
                if (name != null && value != null) {
                    // A malformed name, or a value containing CR, LF or NUL, fails the whole call
                    // instead of being dropped, so no supplied header can add extra lines to the
                    // request; the name pattern is the HTTP token character set.
                    if (!name.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]{1,128}")
                            || value.length() > 8192
                            || value.indexOf('\r') >= 0
                            || value.indexOf('\n') >= 0
                            || value.indexOf('\0') >= 0) {
                        throw new IOException("Invalid Cinevid request header");
                    }
                    // Blank values and credential, hop-by-hop, framing and encoding headers are
                    // silently dropped, so Accept-Encoding always stays identity.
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
                    putHeader(headers, name, value);
                }
            }
        }
        return headers;
    }

    /**
     * Replaces the value of a header whose name matches ignoring case, keeping the existing key
     * spelling and position; otherwise it appends the header.
     */
    private static void putHeader(Map<String, String> headers, String name, String value) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                entry.setValue(value);
                return;
            }
        }
        headers.put(name, value);
    }

    public static boolean isPlayerPageUrl(String url) {
        try {
            URI uri = httpsUrl(url);
            return "cinevid.st".equalsIgnoreCase(uri.getHost())
                    && uri.getRawPath().matches("/embed/channel/[A-Za-z0-9_-]{1,64}")
                    && uri.getRawQuery() == null;
        } catch (IOException ignored) {
            return false;
        }
    }

    public static boolean isStreamApiUrl(String url) {
        try {
            URI uri = httpsUrl(url);
            return "vidcdn.vip".equalsIgnoreCase(uri.getHost())
                    && uri.getRawPath().matches("/api/(?:stream|tms|tvn|cdn-live)/[A-Za-z0-9_-]{1,64}")
                    && uri.getRawQuery() == null;
        } catch (IOException ignored) {
            return false;
        }
    }

    public static boolean isManifestUrl(String url) {
        try {
            URI uri = httpsUrl(url);
            if (!"vidcdn.vip".equalsIgnoreCase(uri.getHost())) return false;
            // The tvn path shape needs exactly one t= query parameter, and the other path shapes
            // must carry no query at all.
            if (uri.getRawPath().matches("/tvn/[a-fA-F0-9]{32}")) {
                return uri.getRawQuery() != null
                        && uri.getRawQuery().matches("t=[A-Za-z0-9_.-]{1,2048}");
            }
            return uri.getRawPath().matches("/(?:stream|tms|cdn-live)/[a-fA-F0-9]{32}")
                    && uri.getRawQuery() == null;
        } catch (IOException ignored) {
            return false;
        }
    }

    private static URI httpsUrl(String url) throws IOException {
        if (url == null || url.length() > 8192) throw new IOException("Invalid Cinevid URL");
        try {
            URI uri = new URI(url);
            // Along with requiring https and a host, this rejects user info, fragments and any
            // explicit port other than 443; a relative URL has no host and fails here.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getRawUserInfo() != null || uri.getRawFragment() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)) {
                throw new IOException("Invalid Cinevid URL");
            }
            return uri;
        } catch (URISyntaxException e) {
            throw new IOException("Invalid Cinevid URL");
        }
    }
}
