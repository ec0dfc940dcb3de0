/* Stand-in for media3's media session (media3 is not served here; no system session exists): holds its player. */
package androidx.media3.session;

import android.content.Context;

import androidx.media3.common.Player;

public class MediaSession {
    private Player player;

    private MediaSession(Player player) {
        this.player = player;
    }

    public void release() {
        player = null;
    }

    public static final class Builder {
        private final Player player;

        public Builder(Context context, Player player) {
            this.player = player;
        }

        public MediaSession build() {
            return new MediaSession(player);
        }
    }
}
