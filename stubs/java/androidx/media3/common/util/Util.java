/* Stand-in for media3's Util (media3 is not served here): the content type a URI's path names. */
package androidx.media3.common.util;

import android.net.Uri;

import androidx.media3.common.C;

import java.util.Locale;

public final class Util {
    private Util() {}

    public static int inferContentType(Uri uri) {
        if ("rtsp".equalsIgnoreCase(uri.getScheme())) return C.CONTENT_TYPE_RTSP;
        String path = uri.getPath();
        if (path == null) return C.CONTENT_TYPE_OTHER;
        path = path.toLowerCase(Locale.ROOT);
        if (path.endsWith(".mpd")) return C.CONTENT_TYPE_DASH;
        if (path.endsWith(".m3u8")) return C.CONTENT_TYPE_HLS;
        if (path.matches(".*\\.isml?(/manifest(\\(.+\\))?)?")) return C.CONTENT_TYPE_SS;
        return C.CONTENT_TYPE_OTHER;
    }
}
