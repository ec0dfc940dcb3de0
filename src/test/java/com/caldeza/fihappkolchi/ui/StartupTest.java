/*
 * Runs the startup screen under Robolectric against canned app.json and list.json responses from
 * config.example, and checks both outcomes. With a good list, MainActivity starts HomeActivity and
 * finishes itself. With a broken list, it shows an error and a retry button that loads again once
 * the list is fixed. setUp clears the static DataFetcher.mainCategoriesResponse so an earlier
 * test's result cannot satisfy a later check, then installs the good responses that a test may
 * overwrite.
 */
package com.caldeza.fihappkolchi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.caldeza.fihappkolchi.R;
import com.caldeza.fihappkolchi.Web;
import com.caldeza.fihappkolchi.config.DataFetcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Before public void setUp() throws Exception {
        Web.start();
        DataFetcher.mainCategoriesResponse = null;
        WebServer.put("config.example", "app.json", "{\"PlayerConfig\":{\"ShowLiveMatches\":true,\"ShowFixtures\":true}}");
        WebServer.put("config.example", "list.json", "{\"channels\":[],\"sports\":[{\"id\":1,\"name\":\"One\",\"api_url\":\"https://events.example/e.json\"}]}");
    }

    @Test public void startLoadsTheConfigurationAndOpensHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Startup loading ends later, so poll until a start is queued; peeking leaves the intent
        // for getNextStartedActivity to take.
        Web.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // setUp's config sets ShowLiveMatches and ShowFixtures true and lists no channels, so Home
        // should focus live matches, hide TV channels and show fixtures.
        assertTrue(home.findViewById(R.id.LiveMatches).isFocused());
        assertEquals(View.GONE, home.findViewById(R.id.TvChannels).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.Fixtures).getVisibility());
    }

    @Test public void badListShowsTheErrorAndRetryLoads() throws Exception {
        // Replaces setUp's list with text that cannot parse, while app.json stays valid.
        WebServer.put("config.example", "list.json", "broken");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View retry = main.findViewById(R.id.StartupRetry);
        Web.await(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals("Unable to connect. Check your connection and try again.",
                ((TextView) main.findViewById(R.id.StartupStatus)).getText().toString());
        // A valid list must be served before the retry, or the second load fails as well; setUp
        // nulled mainCategoriesResponse, so non-null proves the retry loaded it.
        WebServer.put("config.example", "list.json", "{\"channels\":[],\"sports\":[]}");
        retry.performClick();
        Web.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertNotNull(DataFetcher.mainCategoriesResponse);
    }
}
