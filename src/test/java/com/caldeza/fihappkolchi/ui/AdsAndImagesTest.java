/*
 * Checks two HomeActivity behaviours, using config loaded by Servers.load. The first is the custom
 * interstitial ad that takes over every ClickCount-th click and runs the click's action once
 * closed. The second is image loading through the app's Glide request class, SVG included. Before
 * each test, setUp registers a PNG from the app's resources and a 20 by 10 SVG with the web
 * fixtures. The ad test reads AppConfig's static ad state by reflection to know when the ad media
 * is ready.
 */
package com.caldeza.fihappkolchi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.caldeza.fihappkolchi.R;
import com.caldeza.fihappkolchi.Servers;
import com.caldeza.fihappkolchi.Web;
import com.caldeza.fihappkolchi.config.AppConfig;
import com.caldeza.fihappkolchi.glide.GlideRequests;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
// Real image decoding, so that an SVG is not taken for a bitmap by the default decoder.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsAndImagesTest {
    @Before public void setUp() throws Exception {
        Web.start();
        // The PNG bytes come from the project's own drawable, so the decoder gets a real image.
        WebServer.put("images.example", "logo.png", Files.readAllBytes(new File("src/main/res/drawable/tv_ball.png").toPath()));
        WebServer.put("images.example", "logo.svg", "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"20\" height=\"10\">"
                + "<rect width=\"20\" height=\"10\" fill=\"#3366ff\"/></svg>");
        // With ClickCount 2 and custom ads on, the first click runs its action straight away and
        // the second shows the ad instead.
        Servers.load("{\"PlayerConfig\":{\"ShowFixtures\":true,\"ShowCustomInterAds\":true,\"ClickCount\":2},"
                + "\"CustomInterAds\":[{\"ShowImageOrVideo\":1,\"InterstitialImageLink\":\"https://images.example/logo.png\"}]}",
                "{\"channels\":[],\"sports\":[]}");
    }

    /**
     * Reads a private static field of AppConfig by name. Passing null to get works only because
     * the field is static.
     */
    private static Object adState(String name) throws Exception {
        Field field = AppConfig.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @Test public void adShowsEveryNClicksThenRunsTheAction() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View fixtures = home.findViewById(R.id.Fixtures);
        fixtures.performClick();
        assertNotNull(shadowOf(home).getNextStartedActivity());
        // Waits until nextMedia is set, so that the second click has an ad to show.
        Web.await(() -> { try { return adState("nextMedia") != null; } catch (Exception e) { throw new AssertionError(e); } });
        fixtures.performClick();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        // While the ad is open, the click's action has not started any activity.
        assertNull(shadowOf(home).getNextStartedActivity());
        View close = ad.findViewById(R.id.CloseAd);
        assertEquals(View.GONE, close.getVisibility());
        // The close button is hidden at first and visible after 11 seconds of looper time, so its
        // delay is at most that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the ad runs the deferred action, which starts FixturesActivity.
        assertEquals(FixturesActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void imagesAndSvgLogosLoadThroughTheAppsGlideRequests() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(Glide.with(home) instanceof GlideRequests);
        ImageView png = new ImageView(home), svg = new ImageView(home);
        Glide.with(home).load("https://images.example/logo.png").override(48, 48).into(png);
        // The 20 by 10 SVG is requested at 40 by 20, twice its size. The error drawable makes a
        // failed decode show up as a non-bitmap image, which the await would never accept.
        Glide.with(home).load("https://images.example/logo.svg").override(40, 20).error(R.drawable.tv_tables).into(svg);
        Web.await(() -> png.getDrawable() != null && svg.getDrawable() instanceof BitmapDrawable);
        // A 40 by 20 bitmap shows the SVG was rendered at the requested size rather than scaled
        // from its natural size.
        assertEquals(40, ((BitmapDrawable) svg.getDrawable()).getBitmap().getWidth());
        assertEquals(20, ((BitmapDrawable) svg.getDrawable()).getBitmap().getHeight());
    }
}
