/*
 * Performs bounded HTTPS GET or POST requests and returns the body bytes, or the body decoded as
 * UTF-8 text. One 30-second deadline starts when the object is created and is shared by every hop
 * and read. Each connect or read timeout is capped at 10 seconds. Redirects are followed by hand,
 * at most three and only to the same host, and cookies set by earlier hops are sent to later ones.
 * `cancel` may be called from another thread: it sets a flag that the next `timeout` check sees,
 * and it hands the open connection to `HttpConnectionCleanup`.
 */
package com.caldeza.fihappkolchi.playback.voltra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Bounded HTTPS helper for aggregator requests, with a shared deadline,
 *  same-host redirects and a response size limit. */
final class AggregatorHttp {
    /**
     * Body limit of 2 MiB (2,097,152 bytes). It is checked against the declared Content-Length and
     * again while the body is read.
     */
    static final int MAX_BYTES = 2 * 1024 * 1024;
    private static final long REQUEST_TIMEOUT_NANOS = 30L * 1_000_000_000L;

    /**
     * The deadline is fixed at construction, not per call, so later `request` calls on the same
     * instance only get what is left of the 30 seconds.
     */
    private final long deadline = System.nanoTime() + REQUEST_TIMEOUT_NANOS;
    /**
     * A null store means the manager keeps cookies in memory for this instance. The policy accepts
     * a cookie only from the host that set it.
     */
    private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    private volatile boolean cancelled;
    /**
     * Volatile so that `cancel` on another thread sees the connection that is open right now.
     */
    private volatile HttpURLConnection connection;

    /**
     * The flag is set before disconnecting, so a hop that has not opened its connection yet still
     * fails at its next `timeout()` call.
     */
    void cancel() { cancelled = true; HttpConnectionCleanup.cancel(connection); }

    /**
     * Returns the smaller of 10,000 ms and the time left. For example, 4,500 ms left gives 4500,
     * and 25 s left gives 10000. It throws `InterruptedIOException` when cancelled or interrupted,
     * and `SocketTimeoutException` once no time is left.
     */
    int timeout() throws IOException {
        if (cancelled || Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("Provider cancelled");
        // Integer division truncates, so less than 1 ms left counts as 0 and times out.
        long remainingMillis = (deadline - System.nanoTime()) / 1_000_000L;
        if (remainingMillis <= 0) throw new SocketTimeoutException("Provider timed out");
        return (int) Math.min(10_000L, remainingMillis);
    }

    /**
     * A null body makes this a GET.
     */
    String get(String rawUrl, Map<String, String> headers) throws IOException {
        return new String(request(rawUrl, headers, null), StandardCharsets.UTF_8);
    }

    byte[] request(String rawUrl, Map<String, String> headers, byte[] body) throws IOException {
        URI currentUrl = httpsUrl(rawUrl);
        for (int redirectCount = 0; ; redirectCount++) {
            HttpURLConnection currentConnection = (HttpURLConnection) currentUrl.toURL().openConnection();
            // The connection is published before it is configured, so `cancel` can reach it during
            // connect and read.
            connection = currentConnection;
            try {
                currentConnection.setConnectTimeout(timeout());
                currentConnection.setReadTimeout(timeout());
                currentConnection.setUseCaches(false);
                // Redirects are followed manually so that each hop can be validated.
                currentConnection.setInstanceFollowRedirects(false);
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    // Internal X-Voltra-* headers are not sent to the provider.
                    if (!header.getKey().startsWith("X-Voltra-")) {
                        currentConnection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }

                // Send cookies stored from earlier responses in this request chain.
                for (Map.Entry<String, List<String>> cookie
                        : cookies.get(currentUrl, Collections.emptyMap()).entrySet()) {
                    // Each cookie header from the store is joined with "; " and set with
                    // `setRequestProperty`, which replaces any value of that name set by the
                    // caller; an empty list leaves the caller's value in place.
                    if (cookie.getValue().isEmpty()) continue;
                    currentConnection.setRequestProperty(
                            cookie.getKey(), String.join("; ", cookie.getValue()));
                }

                if (body != null) {
                    currentConnection.setRequestMethod("POST");
                    currentConnection.setDoOutput(true);
                    // A caller-supplied Content-Type is kept; only a missing one defaults to JSON.
                    if (currentConnection.getRequestProperty("Content-Type") == null) {
                        currentConnection.setRequestProperty("Content-Type", "application/json");
                    }
                    // Fixed-length streaming sends Content-Length up front instead of buffering
                    // the body.
                    currentConnection.setFixedLengthStreamingMode(body.length);
                    try (OutputStream outputStream = currentConnection.getOutputStream()) {
                        outputStream.write(body);
                    }
                }
                int responseCode = currentConnection.getResponseCode();
                // Cookies are stored before redirects are handled, so a redirect that sets a
                // session cookie passes it on to the next hop.
                cookies.put(currentUrl, currentConnection.getHeaderFields());
                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
                        || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                        || responseCode == 307 || responseCode == 308) {
                    String location = currentConnection.getHeaderField("Location");
                    if (location == null) throw new IOException("Provider redirect has no location");
                    URI redirected = httpsUrl(currentUrl.resolve(location).toString());
                    if (!currentUrl.getHost().equalsIgnoreCase(redirected.getHost())) {
                        throw new IOException("Provider redirected to another host");
                    }
                    // `redirectCount` goes 0, 1, 2 on the followed hops. A redirect seen when it
                    // is 3 throws, so at most three redirects are followed.
                    if (redirectCount >= 3) throw new IOException("Too many provider redirects");
                    // A 303 drops the body, so the next hop is a GET. For 301, 302, 307 and 308
                    // the same body is sent again as a POST.
                    if (responseCode == HttpURLConnection.HTTP_SEE_OTHER) body = null;
                    currentUrl = redirected;
                    // `continue` still runs the `finally` block, so this hop's connection is
                    // closed before the next one opens.
                    continue;
                }
                if (responseCode != HttpURLConnection.HTTP_OK)
                    throw new IOException("Aggregator returned HTTP " + responseCode);
                // Content-Length is -1 when unknown, which passes here; the read loop enforces the
                // limit in that case.
                if (currentConnection.getContentLength() > MAX_BYTES)
                    throw new IOException("Provider response is too large");

                try (InputStream inputStream = currentConnection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    for (;;) {
                        // The read timeout is refreshed before every chunk, so a slow body cannot
                        // outlast the shared deadline.
                        currentConnection.setReadTimeout(timeout());
                        int read = inputStream.read(buffer);
                        if (read < 0) break;
                        // Written as a subtraction so the check cannot overflow. With 2,095,000
                        // bytes held, 2,152 remain, so a read of 8,192 throws.
                        if (read > MAX_BYTES - output.size())
                            throw new IOException("Provider response is too large");
                        output.write(buffer, 0, read);
                    }
                    // Rechecks cancellation and the deadline after the last read, so a body
                    // completed after `cancel` is not returned.
                    timeout();
                    return output.toByteArray();
                }
            } finally {
                currentConnection.disconnect();
                connection = null;
            }
        }
    }

    static URI httpsUrl(String raw) throws IOException {
        try {
            if (raw == null || raw.length() > 8192) throw new IOException("Invalid provider URL");
            URI uri = new URI(raw);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getRawUserInfo() != null || uri.getRawFragment() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)) {
                throw new IOException("Invalid provider URL");
            }
            return uri;
        } catch (URISyntaxException exception) {
            throw new IOException("Invalid provider URL");
        }
    }
}
