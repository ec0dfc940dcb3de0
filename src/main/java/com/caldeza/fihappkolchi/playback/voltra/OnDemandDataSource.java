/*
 * A media3 DataSource that sends requests for the playlist's host and path to a playlist source,
 * with a short-lived token added to the URL, and sends all other requests to the segment source.
 * The token is fetched through the playlist source and kept in a TokenCache shared by every source
 * from one Factory. It is renewed at half its lifetime, or once after a 403. PlaylistHttpSource is
 * a small HTTP source that buffers the whole response in memory, refuses redirects, and serves the
 * requested range from that buffer. The upstream chosen by the last open also serves read, getUri,
 * getResponseHeaders and close.
 */
package com.caldeza.fihappkolchi.playback.voltra;

import android.net.Uri;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class OnDemandDataSource implements DataSource {
    /**
     * Hook for opening connections; the public Factory passes url.openConnection.
     */
    interface ConnectionOpener {
        HttpURLConnection open(URL url) throws IOException;
    }

    /**
     * Shared by every source from one Factory; value and renewAt are changed only under its own
     * monitor, inside token.
     */
    static final class TokenCache {
        final Uri manifest;
        String value;
        long renewAt;

        TokenCache(String manifestUrl) {
            manifest = Uri.parse(manifestUrl);
            // Seeds the cache from the manifest's t parameter; ?t=abc gives value abc, renewable
            // 30 s later.
            String token = manifest.getQueryParameter("t");
            if (token != null && !token.isEmpty()) {
                value = token;
                renewAt = SystemClock.elapsedRealtime() + 30_000L;
            }
        }

        /**
         * Compares only host and encoded path, so playlist URLs that differ only in their token
         * query still match.
         */
        boolean matches(Uri uri) {
            return uri != null && OnDemandStreamResolver.isManifestUrl(uri.toString())
                    && manifest.getHost().equalsIgnoreCase(uri.getHost())
                    && manifest.getEncodedPath().equals(uri.getEncodedPath());
        }
    }

    static final class PlaylistHttpSource extends BaseDataSource {
        private final String userAgent;
        private final ConnectionOpener opener;
        private volatile HttpURLConnection connection;
        private volatile boolean cancelled;
        private byte[] body;
        private int position;
        private int limit;
        private Uri uri;
        private Map<String, List<String>> headers = Collections.emptyMap();

        PlaylistHttpSource(String userAgent, ConnectionOpener opener) {
            // True marks this as a network source for transfer listeners.
            super(true);
            this.userAgent = userAgent;
            this.opener = opener;
        }

        @Override
        public long open(DataSpec spec) throws IOException {
            // Drops any earlier body and connection; close sets cancelled, so the flag is reset
            // right after.
            close();
            cancelled = false;
            boolean playlist = OnDemandStreamResolver.isManifestUrl(spec.uri.toString());
            // Token endpoint allowlist: https, the fixed host, port 443 or none, no user info or
            // fragment, the exact path, and a query of slug=premium followed by 1 to 6 digits.
            boolean token = "https".equalsIgnoreCase(spec.uri.getScheme())
                    && "edge.wedd48c.top".equalsIgnoreCase(spec.uri.getHost())
                    && (spec.uri.getPort() == -1 || spec.uri.getPort() == 443)
                    && spec.uri.getUserInfo() == null && spec.uri.getFragment() == null
                    && "/api/playlist-token".equals(spec.uri.getEncodedPath())
                    && spec.uri.getEncodedQuery() != null
                    && spec.uri.getEncodedQuery().matches("slug=premium[0-9]{1,6}");
            // Parsed as (!playlist && !token) || not GET.
            if (!playlist && !token || spec.httpMethod != DataSpec.HTTP_METHOD_GET) {
                throw new IOException("Unsupported OnDemand playlist request");
            }
            transferInitializing(spec);
            boolean established = false;
            // 8 KiB for a token response and 64 KiB for a playlist.
            int maxBytes = token ? 8 * 1_024 : 64 * 1_024;
            checkActive();
            HttpURLConnection current = opener.open(new URL(spec.uri.toString()));
            connection = current;
            // Whole-request budget in elapsedRealtime milliseconds, enforced while the body is
            // read.
            long deadline = SystemClock.elapsedRealtime() + 20_000L;
            try {
                checkActive();
                current.setInstanceFollowRedirects(false);
                current.setConnectTimeout(8_000);
                current.setReadTimeout(8_000);
                current.setUseCaches(false);
                for (Map.Entry<String, String> header : spec.httpRequestHeaders.entrySet()) {
                    String name = header.getKey();
                    // These headers are left to the connection or set below; Range is dropped
                    // because ranges are served from the buffered body.
                    if ("Host".equalsIgnoreCase(name) || "Connection".equalsIgnoreCase(name)
                            || "Content-Length".equalsIgnoreCase(name)
                            || "Range".equalsIgnoreCase(name)
                            || "Accept-Encoding".equalsIgnoreCase(name)) {
                        continue;
                    }
                    current.setRequestProperty(name, header.getValue());
                }
                if (userAgent != null && !userAgent.isEmpty()) {
                    current.setRequestProperty("User-Agent", userAgent);
                }
                // Identity encoding makes the byte limits apply to the body as sent over the wire.
                current.setRequestProperty("Accept-Encoding", "identity");
                int status = current.getResponseCode();
                // A redirect would reach a location the allowlist above never checked.
                if (status >= 300 && status < 400) {
                    throw new IOException("OnDemand playlist redirects are not supported");
                }
                if (status != 200) {
                    // OnDemandDataSource.open reads the code from this exception to decide whether
                    // to renew the token on a 403.
                    throw new HttpDataSource.InvalidResponseCodeException(status,
                            current.getResponseMessage(), null, current.getHeaderFields(), spec,
                            new byte[0]);
                }
                // An unknown length is -1 and passes; the read loop still enforces the cap.
                if (current.getContentLength() > maxBytes) {
                    throw new IOException("OnDemand playlist response is too large");
                }
                transferStarted(spec);
                // Ensures transferEnded runs only after transferStarted.
                established = true;
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream input = current.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    while (true) {
                        checkActive();
                        long remaining = deadline - SystemClock.elapsedRealtime();
                        if (remaining <= 0) {
                            throw new InterruptedIOException("OnDemand playlist request timed out");
                        }
                        // The read timeout shrinks as the deadline nears; with 3 s left it becomes
                        // 3000.
                        current.setReadTimeout((int) Math.min(8_000L, remaining));
                        int read = input.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        if (read > maxBytes - output.size()) {
                            throw new IOException("OnDemand playlist response is too large");
                        }
                        output.write(buffer, 0, read);
                        bytesTransferred(read);
                    }
                }
                checkActive();
                byte[] response = output.toByteArray();
                // A position equal to the length is allowed and gives zero bytes.
                if (spec.position > response.length) {
                    throw new IOException("OnDemand playlist range is outside the response");
                }
                position = (int) spec.position;
                // With a 1000-byte body, position 200 and length 5000, limit is 1000 and open
                // returns 800; an unset length gives the same result.
                limit = spec.length == C.LENGTH_UNSET ? response.length
                        : position + (int) Math.min(spec.length, response.length - position);
                body = response; // Commit the opened body only after the whole response succeeds.
                uri = spec.uri;
                headers = current.getHeaderFields();
                return limit - position;
            } finally {
                // The body is fully buffered by now, so the connection is always released here,
                // whether open succeeds or fails.
                current.disconnect();
                connection = null;
                if (established) {
                    transferEnded();
                }
            }
        }

        private void checkActive() throws InterruptedIOException {
            if (cancelled || Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("OnDemand playlist request cancelled");
            }
        }

        @Override
        public int read(byte[] buffer, int offset, int requested) throws IOException {
            // Throws after close because close sets cancelled.
            checkActive();
            if (requested == 0) {
                return 0;
            }
            if (body == null) {
                throw new IOException("OnDemand playlist is not open");
            }
            // Bytes come from the buffer only; they were already reported through bytesTransferred
            // during open.
            if (position == limit) {
                return C.RESULT_END_OF_INPUT;
            }
            int read = Math.min(requested, limit - position);
            System.arraycopy(body, position, buffer, offset, read);
            position += read;
            return read;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return headers;
        }

        @Override
        public void close() {
            // The flag and disconnect together stop an open running on another thread at its next
            // check or blocking read.
            cancelled = true;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
            body = null;
            uri = null;
            headers = Collections.emptyMap();
        }
    }

    private final DataSource segments;
    private final DataSource playlists;
    private final TokenCache tokens;
    /**
     * The source chosen by the last open; every later read, getUri, getResponseHeaders and close
     * goes to it.
     */
    private DataSource upstream;
    private volatile boolean closed;

    private OnDemandDataSource(DataSource segments, DataSource playlists, TokenCache tokens) {
        this.segments = segments;
        this.playlists = playlists;
        // Starts on segments so calls made before open have a target.
        this.upstream = segments;
        this.tokens = tokens;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        segments.addTransferListener(transferListener);
        // When both fields hold the same source, the listener is added only once.
        if (playlists != segments) {
            playlists.addTransferListener(transferListener);
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Reset so a source closed earlier can be opened again.
        closed = false;
        boolean manifest = tokens.matches(dataSpec.uri);
        upstream = manifest ? playlists : segments;
        if (!manifest) {
            return upstream.open(dataSpec);
        }
        String token = token(dataSpec, false);
        try {
            return openManifest(dataSpec, token);
        } catch (HttpDataSource.InvalidResponseCodeException e) {
            // Any status other than 403 is passed on unchanged; the retry below forces a new
            // token, and a second failure propagates.
            if (e.responseCode != 403) {
                throw e;
            }
            // Only the first post-token manifest rejection may trigger renewal.
            upstream.close();
            return openManifest(dataSpec, token(dataSpec, true));
        }
    }

    /**
     * Opens the playlist with the token added, then checks that the URI the source reports still
     * has the playlist's host and path.
     */
    private long openManifest(DataSpec dataSpec, String token) throws IOException {
        checkOpen();
        long bytes = upstream.open(dataSpec.buildUpon()
                .setUri(OnDemandStreamResolver.withToken(dataSpec.uri.toString(), token))
                .build());
        if (!tokens.matches(upstream.getUri())) {
            upstream.close();
            throw new IOException("Unsupported OnDemand manifest redirect");
        }
        return bytes;
    }

    /**
     * Serialized on the shared cache, so concurrent sources fetch one token and the rest then
     * reuse the cached value. The request goes through the current upstream, which is the playlist
     * source whenever this is called from open.
     */
    private String token(DataSpec dataSpec, boolean forceRenewal) throws IOException {
        synchronized (tokens) {
            checkOpen();
            long now = SystemClock.elapsedRealtime();
            if (!forceRenewal && tokens.value != null && now < tokens.renewAt) {
                return tokens.value;
            }
            String tokenUrl = OnDemandStreamResolver.tokenUrl(dataSpec.uri.toString());
            Map<String, String> headers = OnDemandStreamResolver.mediaHeaders(
                    "https://dembed.st/", dataSpec.httpRequestHeaders);
            DataSpec tokenSpec = new DataSpec.Builder()
                    .setUri(tokenUrl)
                    .setHttpRequestHeaders(headers)
                    .build();
            try {
                // An unknown length of -1 passes here; the read loop below enforces the same
                // 8192-byte cap.
                if (upstream.open(tokenSpec) > 8_192) {
                    throw new IOException("OnDemand token response is too large");
                }
                Uri opened = upstream.getUri();
                if (opened == null || !Uri.parse(tokenUrl).equals(opened)) {
                    // Reject token responses served from a redirected location.
                    throw new IOException("Unsupported OnDemand token redirect");
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                while ((read = upstream.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                    checkOpen();
                    if (read > 8_192 - body.size()) {
                        throw new IOException("OnDemand token response is too large");
                    }
                    body.write(buffer, 0, read);
                }
                // With a ttlMs of 60000, renewAt lands 30 s from now.
                OnDemandStreamResolver.Token token = OnDemandStreamResolver.parseToken(
                        new String(body.toByteArray(), StandardCharsets.UTF_8));
                tokens.value = token.value;
                // Renew once half of the token's lifetime has passed.
                tokens.renewAt = SystemClock.elapsedRealtime() + token.ttlMs / 2;
                return token.value;
            } finally {
                // Closed in every case so openManifest can reopen the same source.
                upstream.close();
            }
        }
    }

    private void checkOpen() throws InterruptedIOException {
        if (closed || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("OnDemand playback request cancelled");
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return upstream.read(buffer, offset, length);
    }

    @Override
    public Uri getUri() {
        return upstream.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return upstream.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
        // Makes an in-progress token fetch fail at its next checkOpen.
        closed = true;
        upstream.close();
    }

    /**
     * Holds one TokenCache, so every source it creates shares the same token.
     */
    public static final class Factory implements DataSource.Factory {
        private final DataSource.Factory upstream;
        private final DataSource.Factory playlists;
        final TokenCache tokens;

        public Factory(DataSource.Factory segmentUpstream, String manifestUrl,
                       Map<String, String> requestHeaders) {
            upstream = new SportsbiteDataSource.Factory(segmentUpstream);
            String userAgent = null;
            // Header names are matched without regard to case; if several match, the last one
            // wins.
            for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                if ("User-Agent".equalsIgnoreCase(header.getKey())) {
                    userAgent = header.getValue();
                }
            }
            String chosenUserAgent = userAgent;
            playlists = () -> new PlaylistHttpSource(chosenUserAgent,
                    url -> (HttpURLConnection) url.openConnection());
            tokens = new TokenCache(manifestUrl);
        }

        /**
         * With no playlist factory, createDataSource uses the segment source for both roles.
         */
        Factory(DataSource.Factory upstream, String manifestUrl) {
            this.upstream = new SportsbiteDataSource.Factory(upstream);
            playlists = null;
            tokens = new TokenCache(manifestUrl);
        }

        @Override
        public DataSource createDataSource() {
            DataSource segmentSource = upstream.createDataSource();
            DataSource playlistSource = playlists == null
                    ? segmentSource : playlists.createDataSource();
            return new OnDemandDataSource(segmentSource, playlistSource, tokens);
        }
    }
}
