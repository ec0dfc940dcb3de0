/* Stand-in for media3's renderers factory (media3 is not served here; no renderer runs): holds its setting. */
package androidx.media3.exoplayer;

import android.content.Context;

public class DefaultRenderersFactory {
    private boolean decoderFallback;

    public DefaultRenderersFactory(Context context) {
    }

    public DefaultRenderersFactory setEnableDecoderFallback(boolean value) {
        decoderFallback = value;
        return this;
    }
}
