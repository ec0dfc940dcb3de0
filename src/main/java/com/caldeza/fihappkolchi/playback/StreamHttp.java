/*
 * Builds OkHttp clients and Media3 data sources that attach a fixed header set to each request
 * through a network interceptor. The interceptor runs on every network hop, redirects included. It
 * refuses an HTTPS-to-HTTP redirect and sends Authorization and Cookie only when scheme, host and
 * port match the source URL. It also forces identity encoding for range requests and decodes
 * compressed bodies itself. Every client is derived from one base client with 10-second connect
 * and 15-second read timeouts.
 */
package com.caldeza.fihappkolchi.playback;

import androidx.media3.datasource.okhttp.OkHttpDataSource;

import com.github.luben.zstd.ZstdInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Okio;

import org.brotli.dec.BrotliInputStream;

public final class StreamHttp {
    private static final OkHttpClient BASE = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .followSslRedirects(true)
            .build();

    private StreamHttp() {
    }

    public static OkHttpDataSource.Factory factory(Map<String, String> headers) {
        return factory(headers, null);
    }

    /**
     * originalUrl, when given, fixes the origin that credentials are tied to. Otherwise the URL of
     * each call's first request is used.
     */
    public static OkHttpDataSource.Factory factory(Map<String, String> headers, String originalUrl) {
        return new OkHttpDataSource.Factory(client(headers, originalUrl));
    }

    /** Builds an OkHttp client that sends the given headers. */
    public static OkHttpClient client(Map<String, String> headers) {
        // Without originalUrl, credentials follow the origin of each call's first request.
        return client(headers, null);
    }

    static OkHttpClient client(Map<String, String> headers, String originalUrl) {
        // Case-insensitive, so removing "Host" also drops "host". Connection and transport headers
        // are dropped, and so is Range, because builder.header would otherwise overwrite each
        // request's own range with a fixed one.
        Map<String, String> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        copy.putAll(headers);
        copy.remove("Host");
        copy.remove("Connection");
        copy.remove("Content-Length");
        copy.remove("Transfer-Encoding");
        copy.remove("Range");
        copy.remove("Keep-Alive");
        copy.remove("TE");
        copy.remove("Trailer");
        copy.remove("Upgrade");
        copy.remove("Proxy-Authorization");
        copy.remove("Proxy-Connection");
        return BASE.newBuilder().addNetworkInterceptor(chain -> {
            Request.Builder builder = chain.request().newBuilder();
            // chain.call().request() is the request the call began with, before any redirect;
            // chain.request() is the current hop.
            HttpUrl sourceUrl = originalUrl == null ? chain.call().request().url()
                    : HttpUrl.get(originalUrl);
            HttpUrl requestUrl = chain.request().url();
            if (chain.call().request().url().isHttps() && !requestUrl.isHttps()) {
                throw new IOException("Refusing an HTTPS downgrade redirect");
            }
            // Credentials are only sent to the origin of the source URL.
            boolean sameOrigin = sourceUrl.scheme().equals(requestUrl.scheme())
                    && sourceUrl.host().equals(requestUrl.host())
                    && sourceUrl.port() == requestUrl.port();
            for (Map.Entry<String, String> entry : copy.entrySet()) {
                if (!sameOrigin && (entry.getKey().equalsIgnoreCase("Authorization")
                        || entry.getKey().equalsIgnoreCase("Cookie"))) {
                    continue;
                }
                builder.header(entry.getKey(), entry.getValue());
            }
            // Also strips Authorization and Cookie already present on the request itself, not only
            // those from the copied map.
            if (!sameOrigin) {
                builder.removeHeader("Authorization").removeHeader("Cookie");
            }
            if (chain.request().header("Range") != null) {
                // Force a byte-for-byte body so Content-Range describes the transmitted range.
                builder.header("Accept-Encoding", "identity");
            }
            Response response = chain.proceed(builder.build());
            ResponseBody body = response.body();
            // Decoding here and dropping Content-Encoding means the body reaches the data source
            // already decoded.
            String encoding = response.header("Content-Encoding", "identity")
                    .trim().toLowerCase(Locale.ROOT);
            if (body == null || encoding.equals("identity")) {
                return response;
            }
            try {
                InputStream decoded = body.byteStream();
                String[] encodings = encoding.split(",");
                // Codings are listed in the order they were applied, so they are undone last to
                // first. Example: "gzip, br" wraps Brotli around the raw stream and gzip around
                // that.
                for (int i = encodings.length - 1; i >= 0; i--) {
                    switch (encodings[i].trim()) {
                        case "gzip":
                            decoded = new GZIPInputStream(decoded);
                            break;
                        case "deflate":
                            decoded = new InflaterInputStream(decoded);
                            break;
                        case "br":
                            decoded = new BrotliInputStream(decoded);
                            break;
                        case "zstd":
                            decoded = new ZstdInputStream(decoded);
                            break;
                        case "identity":
                            break;
                        default:
                            // An unknown coding fails the request instead of passing encoded bytes
                            // on.
                            throw new IOException("Unsupported content encoding: " + encoding);
                    }
                }
                return response.newBuilder()
                        .removeHeader("Content-Encoding")
                        .removeHeader("Content-Length")
                        .body(ResponseBody.create(body.contentType(), -1,
                                Okio.buffer(Okio.source(decoded))))
                        .build();
            } catch (IOException | RuntimeException e) {
                // Closes the response so its connection is released before the error propagates.
                response.close();
                throw e;
            }
        }).build();
    }
}
