/* Stand-in for media3's Tracks (media3 is not served here): which track types the media has and whether they play. */
package androidx.media3.common;

import java.util.Map;

public final class Tracks {
    private final Map<Integer, Boolean> supported;

    /** Track type to whether it is supported. */
    public Tracks(Map<Integer, Boolean> supported) {
        this.supported = supported;
    }

    public boolean containsType(int trackType) {
        return supported.containsKey(trackType);
    }

    public boolean isTypeSupported(int trackType) {
        return Boolean.TRUE.equals(supported.get(trackType));
    }
}
