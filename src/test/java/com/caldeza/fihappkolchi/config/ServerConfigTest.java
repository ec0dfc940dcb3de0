/*
 * Checks that ServerConfig.parse throws JSONException for each kind of bad server entry, and that
 * a parsed list, once made current through Servers.load, yields ordered enabled ids, API URLs and
 * the API and playback headers built from an entry.
 */
package com.caldeza.fihappkolchi.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.caldeza.fihappkolchi.Servers;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {

    /**
     * Wraps the given entries as the sports array beside an empty channels array, so each call
     * tests one bad sports list.
     */
    private static void rejects(String sports) {
        assertThrows(JSONException.class, () -> ServerConfig.parse("{\"channels\":[],\"sports\":[" + sports + "]}"));
    }

    @Test public void rejectsInvalidEntries() {
        // In order: id 0, a blank name, an http api_url, enabled as a string, a fractional
        // display_order, a non-string header value, a repeated id and a leading null each reject
        // the whole list; a list without channels also throws.
        rejects("{\"id\":0,\"name\":\"A\",\"api_url\":\"https://a.example/\"}");
        rejects("{\"id\":1,\"name\":\" \",\"api_url\":\"https://a.example/\"}");
        rejects("{\"id\":1,\"name\":\"A\",\"api_url\":\"http://a.example/\"}");
        rejects("{\"id\":1,\"name\":\"A\",\"api_url\":\"https://a.example/\",\"enabled\":\"true\"}");
        rejects("{\"id\":1,\"name\":\"A\",\"api_url\":\"https://a.example/\",\"display_order\":2.5}");
        rejects("{\"id\":1,\"name\":\"A\",\"api_url\":\"https://a.example/\",\"headers\":{\"X\":1}}");
        rejects("{\"id\":1,\"name\":\"A\",\"api_url\":\"https://a.example/\"},{\"id\":1,\"name\":\"B\",\"api_url\":\"https://b.example/\"}");
        rejects("null,{\"id\":1,\"name\":\"A\",\"api_url\":\"https://a.example/\"}");
        assertThrows(JSONException.class, () -> ServerConfig.parse("{\"sports\":[]}"));
    }

    @Test public void ordersEnabledServersAndBuildsHeaders() throws Exception {
        Servers.load("{\"channels\":[],\"sports\":["
                + "{\"id\":1,\"name\":\"A\",\"api_url\":\"https://a.example/x\",\"display_order\":3,\"headers\":{\"Cookie\":\"c\",\"Host\":\"h\"}},"
                + "{\"id\":2,\"name\":\"B\",\"api_url\":\"https://b.example/y\",\"display_order\":1,\"headers\":\"api\"},"
                + "{\"id\":3,\"name\":\"C\",\"enabled\":0},null]}");
        // Sports entries get ids "events-" plus their id, ordered by display_order: B (1) before A
        // (3). C has enabled 0 and is left out.
        assertEquals(java.util.Arrays.asList("events-2", "events-1"), ServerConfig.ids("events"));
        assertFalse(ServerConfig.enabled("events-3"));
        ServerConfig.Entry a = ServerConfig.get("events-1");
        // The path replaces the api_url's own path "/x" on the same host; a protocol-relative path
        // that would change the host throws.
        assertEquals("https://a.example/z?q=1", ServerConfig.apiUrl("events-1", "/z?q=1"));
        assertThrows(IllegalArgumentException.class, () -> ServerConfig.apiUrl("events-1", "//evil.example/"));
        java.util.Map<String, String> headers = a.apiHeaders("UA");
        // Origin and Referer come from the api_url's host, the configured Cookie is kept, and Host
        // is not passed on.
        assertEquals("https://a.example", headers.get("origin"));
        assertEquals("https://a.example/", headers.get("Referer"));
        assertEquals("c", headers.get("Cookie"));
        assertFalse(headers.containsKey("Host"));
        java.util.Map<String, String> api = ServerConfig.get("events-2").apiHeaders("UA");
        // headers given as the string "api" leave only User-Agent.
        assertEquals(1, api.size());
        assertEquals("UA", api.get("User-Agent"));
        java.util.Map<String, String> play = a.playbackHeaders("https://cdn.example/a.m3u8", "https://a.example/",
                new JSONObject("{\"Referer\":\"https://e.example/\"}"), "UA");
        // The embed's Referer is passed as "referer", and the API Cookie does not reach playback
        // requests.
        assertEquals("https://e.example/", play.get("referer"));
        assertFalse(play.containsKey("Cookie"));
    }
}
