/*
 * Runs DataFetcher.fetch against files that WebServer serves for config.example and checks what a
 * load publishes: the app configuration in DataFetcher.mainCategoriesResponse and the server list
 * in ServerConfig. Each test starts from good app.json and list.json files and rewrites or deletes
 * one of them to cover the fallbacks and errors.
 */
package com.caldeza.fihappkolchi.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.caldeza.fihappkolchi.Web;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class StartupLoadTest {
    /**
     * One channel server with id 1 and one sports server with id 2, so the tests can look up
     * "channels-1" and "events-2".
     */
    static final String LIST = "{\"channels\":[{\"id\":1,\"name\":\"Channels\",\"api_url\":\"https://channels.example/c.json\"}],"
            + "\"sports\":[{\"id\":2,\"name\":\"Events\",\"api_url\":\"https://events.example/e.json\"}]}";
    private Activity activity;
    private String result;

    @Before public void setUp() throws Exception {
        Web.start();
        WebServer.put("config.example", "app.json", "{\"PlayerConfig\":{\"PlayerName\":\"P\"}}");
        WebServer.put("config.example", "list.json", LIST);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Cleared so a failed load can be seen as a null configuration.
        DataFetcher.mainCategoriesResponse = null;
    }

    /**
     * Runs one fetch and waits, idling the main looper, until a listener callback arrives; returns
     * "ok" or "error".
     */
    private String load() {
        result = null;
        DataFetcher.fetch(activity, new DataFetcher.DataListener() {
            @Override public void onSuccess() { result = "ok"; }
            @Override public void onError(String error) { result = "error"; }
        });
        Web.await(() -> result != null);
        return result;
    }

    @Test public void loadPublishesConfigAndServers() {
        assertEquals("ok", load());
        assertEquals("P", DataFetcher.mainCategoriesResponse.getPlayerConfig().getPlayerName());
        assertEquals("Events", ServerConfig.name("events-2"));
        assertEquals(1, ServerConfig.ids("channels").size());
    }

    /**
     * After one good load, a list without sports and then a deleted list.json still load, and the
     * server names from the earlier list remain.
     */
    @Test public void badOrMissingListFallsBackToTheCachedOne() throws Exception {
        assertEquals("ok", load());
        WebServer.put("config.example", "list.json", "{\"channels\":[]}");
        assertEquals("ok", load());
        assertEquals("Events", ServerConfig.name("events-2"));
        new File(new File(System.getProperty("web.data"), "config.example"), "list.json").delete();
        assertEquals("ok", load());
        assertEquals("Channels", ServerConfig.name("channels-1"));
    }

    /**
     * With no earlier good list in this test, an unparsable list fails the whole load and no
     * configuration is published.
     */
    @Test public void badListWithNothingCachedIsAnError() throws Exception {
        WebServer.put("config.example", "list.json", "not json");
        assertEquals("error", load());
        assertNull(DataFetcher.mainCategoriesResponse);
    }

    /**
     * An app.json without PlayerConfig fails the load even though the list is valid.
     */
    @Test public void configWithoutPlayerConfigIsAnError() throws Exception {
        WebServer.put("config.example", "app.json", "{\"Tables\":[]}");
        assertEquals("error", load());
        assertNull(DataFetcher.mainCategoriesResponse);
    }
}
