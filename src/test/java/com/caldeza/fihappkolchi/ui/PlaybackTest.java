/*
 * Tests the watch screen, ServerOneStreamsActivity, as reached from server 6's events screen.
 * setUp serves two working HLS playlists, one segment and an events feed. In the feed, the first
 * event lists a missing playlist before the two working ones, and the second lists only the
 * working ones. select opens the events screen, clicks a row and returns the Intent it starts.
 * status or the test then opens the watch screen with that Intent. Each test loads its
 * PlayerConfig before calling select, since the screens read it.
 */
package com.caldeza.fihappkolchi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caldeza.fihappkolchi.R;
import com.caldeza.fihappkolchi.Servers;
import com.caldeza.fihappkolchi.Web;
import com.caldeza.fihappkolchi.playback.ExternalPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * One sports server with id 6, which the screens reach as "events-6".
     */
    static final String LIST = "{\"channels\":[],\"sports\":[{\"id\":6,\"name\":\"Six\",\"api_url\":\"https://events.example/p6.json\"}]}";
    /**
     * Base of every stream link in the feed. gone.m3u8 under it is never registered.
     */
    static final String M = "https://media.example/p/";

    @Before public void setUp() throws Exception {
        Web.start();
        WebServer.put("media.example", "p/one.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\nseg.ts\n");
        WebServer.put("media.example", "p/two.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\nseg.ts\n");
        // 188 zero bytes, the size of one MPEG-TS packet.
        WebServer.put("media.example", "p/seg.ts", new byte[188]);
        WebServer.put("events.example", "p6.json", "{\"LiveEvents\":["
                + "{\"FirstTeamName\":\"A\",\"SecondTeamName\":\"B\",\"CupName\":\"Cup\",\"StreamData\":[{\"StreamLink\":\"" + M + "gone.m3u8\"},"
                + "{\"StreamLink\":\"" + M + "one.m3u8\"},{\"StreamLink\":\"" + M + "two.m3u8\"}]},"
                + "{\"FirstTeamName\":\"C\",\"SecondTeamName\":\"D\",\"CupName\":\"Cup\",\"StreamData\":[{\"StreamLink\":\"" + M + "one.m3u8\"},"
                + "{\"StreamLink\":\"" + M + "two.m3u8\"}]}]}");
    }

    /** Opens the events screen of server 6, selects the event in the given row and returns what it starts. */
    private static Intent select(int row) {
        ServerOneEventsActivity events = Robolectric.buildActivity(ServerOneEventsActivity.class,
                new Intent().putExtra("serverId", "events-6")).setup().get();
        RecyclerView rows = events.findViewById(R.id.Events);
        // There are three children for two events, so rows 1 and 2 are the first and second event.
        Web.await(() -> rows.getChildCount() == 3);
        rows.getChildAt(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(events).getNextStartedActivity();
    }

    private static TextView status(Intent watch) {
        return Robolectric.buildActivity(ServerOneStreamsActivity.class, watch).setup().get().findViewById(R.id.Status);
    }

    @Test public void inAppPlaybackFailsOverAndKeepsThePlayingStreamsStatus() throws Exception {
        Servers.load("{\"PlayerConfig\":{\"ShowLiveMatches\":true}}", LIST);
        TextView failover = status(select(1));
        // The first event's stream 1 is missing, so playback moves on and the status names stream
        // 2 of 3.
        Web.await(() -> failover.getText().toString().startsWith("Stream 2 of 3 · "));
        TextView direct = status(select(2));
        Web.await(() -> direct.getText().toString().startsWith("Stream 1 of 2 · "));
        // After another second of looper time the status is unchanged, so a playing stream is not
        // replaced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(direct.getText().toString(), direct.getText().toString().startsWith("Stream 1 of 2 · "));
    }

    @Test public void externalPlayerIsRequiredThenGetsTheEventsStreams() throws Exception {
        Servers.load("{\"PlayerConfig\":{\"ShowLiveMatches\":true,\"PlayInExternalPlayer\":true,"
                + "\"PlayerPackage\":\"com.example.player\",\"PlayerName\":\"Player\"}}", LIST);
        // When the external player is required but not installed, clicking the event starts
        // nothing and shows a dialog naming the player.
        assertNull(select(2));
        Dialog required = ShadowDialog.getLatestDialog();
        assertTrue(required.isShowing());
        assertEquals("Player", ((TextView) required.findViewById(R.id.RequiredPlayerName)).getText().toString());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.player";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // Installing a package with the configured name through the shadow package manager
        // satisfies the check on the next select.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ServerOneStreamsActivity watch = Robolectric.buildActivity(ServerOneStreamsActivity.class, select(2)).setup().get();
        Web.await(() -> shadowOf(watch).peekNextStartedActivity() != null);
        Intent player = shadowOf(watch).getNextStartedActivity();
        assertEquals("com.example.player", player.getPackage());
        List<String> urls = new ArrayList<>();
        // The request bundle holds a list of stream bundles, each with a "url".
        for (Bundle stream : player.getBundleExtra(ExternalPlayer.EXTRA_REQUEST).<Bundle>getParcelableArrayList("streams"))
            urls.add(stream.getString("url"));
        // The second event's two links arrive in feed order.
        assertEquals(List.of(M + "one.m3u8", M + "two.m3u8"), urls);
    }
}
