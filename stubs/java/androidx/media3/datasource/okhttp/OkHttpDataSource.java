/*
 * Stand-in for media3's OkHttp data source (media3 is not served here): fetches through the OkHttp
 * call factory it is given, asks for the DataSpec's position and length as a byte range, sends the
 * request headers, and turns a status outside 2xx into InvalidResponseCodeException.
 */
package androidx.media3.datasource.okhttp;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpDataSource extends BaseDataSource implements HttpDataSource {
    private final Call.Factory callFactory;
    private DataSpec dataSpec;
    private Response response;
    private InputStream body;
    private long remaining;
    private boolean opened;

    private OkHttpDataSource(Call.Factory callFactory) {
        super(true);
        this.callFactory = callFactory;
    }

    @Override
    public long open(DataSpec spec) throws IOException {
        dataSpec = spec;
        transferInitializing(spec);
        // This always builds a plain GET. Media3's OkHttpDataSource also sends the DataSpec's HTTP
        // method and body, a user agent and default request properties.
        Request.Builder request = new Request.Builder().url(spec.uri.toString());
        for (Map.Entry<String, String> header : spec.httpRequestHeaders.entrySet())
            request.header(header.getKey(), header.getValue());
        if (spec.position != 0 || spec.length != C.LENGTH_UNSET) {
            request.header("Range", "bytes=" + spec.position + "-"
                    + (spec.length == C.LENGTH_UNSET ? "" : String.valueOf(spec.position + spec.length - 1)));
        }
        try {
            response = callFactory.newCall(request.build()).execute();
        } catch (IOException error) {
            throw new HttpDataSourceException("Unable to connect", error, spec, error instanceof SocketTimeoutException
                    ? PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                    : PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
        }
        int code = response.code();
        if (code < 200 || code > 299) {
            byte[] errorBody = response.body() == null ? new byte[0] : response.body().bytes();
            Map<String, List<String>> headers = response.headers().toMultimap();
            String message = response.message();
            closeQuietly();
            // Every status outside 2xx fails here with a null cause. Media3 treats a 416 whose
            // range starts at the document's end as an empty open, and gives any other 416 an
            // out-of-range cause.
            throw new InvalidResponseCodeException(code, message, null, headers, spec, errorBody);
        }
        body = response.body().byteStream();
        long skip = code == 200 ? spec.position : 0;
        long contentLength = response.body().contentLength();
        remaining = spec.length != C.LENGTH_UNSET ? spec.length
                : contentLength == -1 ? C.LENGTH_UNSET : contentLength - skip;
        opened = true;
        transferStarted(spec);
        while (skip > 0) {
            long skipped = body.skip(skip);
            if (skipped <= 0) {
                if (body.read() < 0) throw new HttpDataSourceException("Position out of range", null, spec,
                        PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE);
                skipped = 1;
            }
            skip -= skipped;
        }
        return remaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (remaining == 0) return C.RESULT_END_OF_INPUT;
        int wanted = remaining == C.LENGTH_UNSET ? length : (int) Math.min(length, remaining);
        int read;
        try {
            read = body.read(buffer, offset, wanted);
        } catch (IOException error) {
            throw new HttpDataSourceException("Read failed", error, dataSpec, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
        }
        if (read < 0) return C.RESULT_END_OF_INPUT;
        if (remaining != C.LENGTH_UNSET) remaining -= read;
        bytesTransferred(read);
        return read;
    }

    @Override
    public Uri getUri() {
        return response == null ? null : Uri.parse(response.request().url().toString());
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return response == null ? Collections.emptyMap() : response.headers().toMultimap();
    }

    @Override
    public void close() {
        if (opened) {
            opened = false;
            transferEnded();
        }
        closeQuietly();
    }

    private void closeQuietly() {
        if (response != null) response.close();
        response = null;
        body = null;
    }

    /**
     * Media3's Factory also offers user-agent, default-property and content-type settings, but
     * this one takes only the call factory.
     */
    public static final class Factory implements HttpDataSource.Factory {
        private final Call.Factory callFactory;

        public Factory(Call.Factory callFactory) {
            this.callFactory = callFactory;
        }

        @Override
        public OkHttpDataSource createDataSource() {
            return new OkHttpDataSource(callFactory);
        }
    }
}
