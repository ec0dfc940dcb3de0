/* Stand-in for media3's DataSpec (media3 is not served here): what to read, from where, and how. */
package androidx.media3.datasource;

import android.net.Uri;

import androidx.media3.common.C;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class DataSpec {
    public static final int HTTP_METHOD_GET = 1;

    public final Uri uri;
    public final int httpMethod;
    public final Map<String, String> httpRequestHeaders;
    public final long position;
    public final long length;

    /**
     * Media3's DataSpec throws IllegalArgumentException for a negative position, or for a length
     * of zero or below other than LENGTH_UNSET; this stub accepts any position and length.
     */
    private DataSpec(Builder builder) {
        uri = builder.uri;
        httpMethod = builder.httpMethod;
        httpRequestHeaders = Collections.unmodifiableMap(new HashMap<>(builder.httpRequestHeaders));
        position = builder.position;
        length = builder.length;
    }

    /**
     * Media3 also copies fields such as key, flags and body here; this stub copies only the five
     * it holds.
     */
    public Builder buildUpon() {
        Builder builder = new Builder();
        builder.uri = uri;
        builder.httpMethod = httpMethod;
        builder.httpRequestHeaders = httpRequestHeaders;
        builder.position = position;
        builder.length = length;
        return builder;
    }

    public static final class Builder {
        private Uri uri;
        private int httpMethod = HTTP_METHOD_GET;
        private Map<String, String> httpRequestHeaders = Collections.emptyMap();
        private long position;
        private long length = C.LENGTH_UNSET;

        public Builder setUri(Uri value) {
            uri = value;
            return this;
        }

        public Builder setUri(String value) {
            return setUri(Uri.parse(value));
        }

        public Builder setHttpRequestHeaders(Map<String, String> value) {
            httpRequestHeaders = value;
            return this;
        }

        public Builder setPosition(long value) {
            position = value;
            return this;
        }

        public Builder setLength(long value) {
            length = value;
            return this;
        }

        public DataSpec build() {
            if (uri == null) throw new IllegalStateException("The uri must be set.");
            return new DataSpec(this);
        }
    }
}
