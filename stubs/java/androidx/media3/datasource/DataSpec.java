/* Stand-in for media3's DataSpec (media3 is not served here): what to read, from where, and how. */
package androidx.media3.datasource;

import android.net.Uri;

import androidx.media3.common.C;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class DataSpec {
    public static final int HTTP_METHOD_GET = 1;
    public static final int HTTP_METHOD_POST = 2;
    public static final int HTTP_METHOD_HEAD = 3;

    public final Uri uri;
    public final int httpMethod;
    public final byte[] httpBody;
    public final Map<String, String> httpRequestHeaders;
    public final long position;
    public final long length;
    public final String key;
    public final int flags;

    private DataSpec(Builder builder) {
        uri = builder.uri;
        httpMethod = builder.httpMethod;
        httpBody = builder.httpBody;
        httpRequestHeaders = Collections.unmodifiableMap(new HashMap<>(builder.httpRequestHeaders));
        position = builder.position;
        length = builder.length;
        key = builder.key;
        flags = builder.flags;
    }

    public Builder buildUpon() {
        Builder builder = new Builder();
        builder.uri = uri;
        builder.httpMethod = httpMethod;
        builder.httpBody = httpBody;
        builder.httpRequestHeaders = httpRequestHeaders;
        builder.position = position;
        builder.length = length;
        builder.key = key;
        builder.flags = flags;
        return builder;
    }

    public DataSpec withUri(Uri value) {
        return buildUpon().setUri(value).build();
    }

    public static final class Builder {
        private Uri uri;
        private int httpMethod = HTTP_METHOD_GET;
        private byte[] httpBody;
        private Map<String, String> httpRequestHeaders = Collections.emptyMap();
        private long position;
        private long length = C.LENGTH_UNSET;
        private String key;
        private int flags;

        public Builder setUri(Uri value) {
            uri = value;
            return this;
        }

        public Builder setUri(String value) {
            return setUri(Uri.parse(value));
        }

        public Builder setHttpMethod(int value) {
            httpMethod = value;
            return this;
        }

        public Builder setHttpBody(byte[] value) {
            httpBody = value;
            return this;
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

        public Builder setKey(String value) {
            key = value;
            return this;
        }

        public Builder setFlags(int value) {
            flags = value;
            return this;
        }

        public DataSpec build() {
            if (uri == null) throw new IllegalStateException("The uri must be set.");
            return new DataSpec(this);
        }
    }
}
