/*
 * Turns a tim player page (see Live24StreamResolver.isTimPlayerUrl) into its HLS playlist URL.
 * resolve loads the page with the headers given, takes the first quoted https .m3u8 address in it,
 * and downloads that playlist so StreamTpStreamResolver.validateManifest can check it, all within
 * the caller's deadline. cancel may be called from another thread and aborts the request in flight.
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
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TimStreamResolver {
    /**
     * A page body larger than 256 KiB, or a playlist larger than 64 KiB, fails instead of being
     * returned.
     */
    private static final int MAX_PAGE_BYTES = 256 * 1024;
    private static final int MAX_MANIFEST_BYTES = 64 * 1024;
    /** A quoted https address whose path ends in .m3u8, with an optional query; escaped slashes are allowed. */
    private static final Pattern MANIFEST = Pattern.compile(
            "(['\"])(https:(?:\\\\?/){2}[^'\"\\s<>]{1,2048}?\\.m3u8(?:\\?[^'\"\\s<>]{0,2048})?)\\1");
    private volatile boolean cancelled;
    /**
     * The request in flight, so cancel on another thread can abort it; it is null between
     * requests.
     */
    private volatile HttpURLConnection connection;

    public String resolve(String playerUrl, Map<String, String> headers, long deadlineNanos) throws IOException {
        // Fails before any request when cancel came first or the thread was interrupted.
        checkCancelled();
        if (!Live24StreamResolver.isTimPlayerUrl(playerUrl)) throw new IOException("Invalid tim player URL");
        Matcher match = MANIFEST.matcher(get(playerUrl, headers, deadlineNanos, MAX_PAGE_BYTES));
        if (!match.find()) throw new IOException("Tim player has no stream");
        String manifest = match.group(2).replace("\\/", "/");
        // Rejects an address that is not plain https on port 443 before anything is downloaded.
        https(manifest);
        // The playlist is fetched with the page's headers and only validated; the method returns
        // the address, not the playlist text.
        StreamTpStreamResolver.validateManifest(get(manifest, headers, deadlineNanos, MAX_MANIFEST_BYTES));
        // A cancel that arrives during the playlist download still fails the call.
        checkCancelled();
        return manifest;
    }

    public void cancel() {
        cancelled = true;
        HttpConnectionCleanup.cancel(connection);
    }

    private void checkCancelled() throws InterruptedIOException {
        if (cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Tim extraction cancelled");
    }

    private int remaining(long deadlineNanos) throws IOException {
        checkCancelled();
        // Milliseconds left, with integer division, so less than 1 ms left already counts as timed
        // out.
        long left = (deadlineNanos - System.nanoTime()) / 1_000_000L;
        if (left <= 0) throw new SocketTimeoutException("Tim extraction timed out");
        // Each timeout is capped at 8 seconds: with 20 s left it is 8000, with 3.5 s left it is
        // 3500.
        return (int) Math.min(8_000L, left);
    }

    private static URI https(String value) throws IOException {
        try {
            URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getRawUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)) throw new IOException("Invalid tim URL");
            return uri;
        } catch (URISyntaxException error) {
            throw new IOException("Invalid tim URL", error);
        }
    }

    /** One GET without redirects; only 200 passes, and the body is capped. */
    private String get(String url, Map<String, String> headers, long deadlineNanos, int maxBytes) throws IOException {
        HttpURLConnection current = (HttpURLConnection) https(url).toURL().openConnection();
        // Published before the timeouts are set, so cancel can abort it from the start.
        connection = current;
        try {
            current.setConnectTimeout(remaining(deadlineNanos));
            current.setReadTimeout(remaining(deadlineNanos));
            current.setUseCaches(false);
            // Redirects are not followed, so any 3xx counts as a non-200 status and fails.
            current.setInstanceFollowRedirects(false);
            if (headers != null) for (Map.Entry<String, String> header : headers.entrySet())
                current.setRequestProperty(header.getKey(), header.getValue());
            int status = current.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("Tim returned HTTP " + status);
            try (InputStream in = current.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while (true) {
                    // The read timeout is reset before each read to the time left, so a slow body
                    // cannot outlast the deadline.
                    current.setReadTimeout(remaining(deadlineNanos));
                    if ((count = in.read(buffer)) == -1) break;
                    // Checked before writing, so the buffer never exceeds maxBytes. With 63000
                    // bytes held, a limit of 65536 and a 4096-byte read, 4096 > 2536 and the call
                    // fails.
                    if (count > maxBytes - out.size()) throw new IOException("Tim response is too large");
                    out.write(buffer, 0, count);
                }
                checkCancelled();
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on every path, and clearing the field keeps cancel from touching a request that
            // has already ended.
            current.disconnect();
            connection = null;
        }
    }
}
