/* Stand-in for media3's MediaItem (media3 is not served here): a URI, its MIME type and metadata. */
package androidx.media3.common;

import android.net.Uri;

/**
 * Unlike media3, which compares items by their fields, this stub keeps identity equality, so two
 * items built from one URI are not equal.
 */
public final class MediaItem {
    public final LocalConfiguration localConfiguration;
    public final MediaMetadata mediaMetadata;

    private MediaItem(LocalConfiguration localConfiguration, MediaMetadata mediaMetadata) {
        this.localConfiguration = localConfiguration;
        this.mediaMetadata = mediaMetadata;
    }

    public static MediaItem fromUri(String uri) {
        return new Builder().setUri(uri).build();
    }

    public static final class LocalConfiguration {
        public final Uri uri;
        public final String mimeType;

        LocalConfiguration(Uri uri, String mimeType) {
            this.uri = uri;
            this.mimeType = mimeType;
        }
    }

    public static final class Builder {
        private Uri uri;
        private String mimeType;
        private MediaMetadata metadata = new MediaMetadata.Builder().build();

        public Builder setUri(String value) {
            uri = value == null ? null : Uri.parse(value);
            return this;
        }

        public Builder setMimeType(String value) {
            mimeType = value;
            return this;
        }

        public Builder setMediaMetadata(MediaMetadata value) {
            metadata = value;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(uri == null ? null : new LocalConfiguration(uri, mimeType), metadata);
        }
    }
}
