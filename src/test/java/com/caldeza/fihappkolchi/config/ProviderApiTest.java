/*
 * Feeds sample bodies of each feed shape to ProviderApi.parse under a server id, and checks the
 * fields the normalised events and channels carry, which entries are dropped, and that unknown
 * bodies throw. It also covers ProviderApi.sources and ProviderApi.webUrl.
 */
package com.caldeza.fihappkolchi.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProviderApiTest {
    /**
     * Wraps the body in a JSONObject, so invalid JSON throws here before parse is reached.
     */
    private static List<JSONObject> parse(String id, String json) throws JSONException {
        return ProviderApi.parse(id, new JSONObject(json));
    }

    @Test public void readsTheSuccessStreamsFeed() throws Exception {
        List<JSONObject> events = parse("events-2", "{\"success\":true,\"streams\":[{\"category\":\" Football \",\"always_live\":1,"
                + "\"streams\":[{\"id\":7,\"name\":\"A v B\",\"poster\":\"https://i.example/p.png\",\"starts_at\":90,"
                + "\"iframe\":\"https://e.example/1\",\"locale\":\"pt_BR\",\"substreams\":[{\"iframe\":\"https://e.example/2\",\"source_tag\":\"HD\"},"
                + "{\"iframe\":\"http://e.example/3\"}]}]}]}");
        assertEquals(1, events.size());
        JSONObject event = events.get(0);
        assertEquals("A v B", event.getString("title"));
        assertEquals("Football", event.getString("category"));
        assertEquals("https://i.example/p.png", event.getString("image"));
        assertEquals(90000, event.getLong("date"));
        assertTrue(event.getBoolean("always_live"));
        JSONArray embeds = event.getJSONArray("embeds");
        assertEquals(2, embeds.length());
        assertEquals("Portuguese", embeds.getJSONObject(0).getString("language"));
        assertEquals("HD", embeds.getJSONObject(1).getString("source"));
        assertEquals(2, embeds.getJSONObject(1).getInt("streamNo"));
    }

    /**
     * The same body parses differently by id: only events-3 keeps the event's url as sourcePath.
     * Genre "3" as a string matches genre id 3 ("Tennis"), while the unknown genre 9 falls into
     * "Other events". The second event has no streams and is still kept.
     */
    @Test public void readsTheGenresEventsFeedWithItsSourcePathOnEvents3Only() throws Exception {
        String feed = "{\"genres\":[{\"id\":3,\"name\":\"Tennis\"}],\"events\":["
                + "{\"name\":\"Final\",\"genre\":\"3\",\"time\":\"20:00\",\"logo\":\"https://i.example/f.png\","
                + "\"url\":\"/api/v1/sources/final\",\"streams\":[{\"url\":\"https://e.example/f\",\"name\":\"One\"}]},"
                + "{\"name\":\"Other\",\"genre\":9}]}";
        assertFalse(parse("events-11", feed).get(0).has("sourcePath"));
        List<JSONObject> events = parse("events-3", feed);
        assertEquals(2, events.size());
        JSONObject event = events.get(0);
        assertEquals("Tennis", event.getString("category"));
        assertEquals("https://i.example/f.png", event.getString("image"));
        assertEquals("20:00", event.getString("timeText"));
        assertEquals("/api/v1/sources/final", event.getString("sourcePath"));
        assertEquals("One", event.getJSONArray("embeds").getJSONObject(0).getString("source"));
        assertEquals("Other events", events.get(1).getString("category"));
        assertFalse(events.get(1).has("sourcePath"));
    }

    /**
     * The event with only one team name is dropped, and the title joins both names as "A vs B".
     * The second stream has a header name with no value and is dropped, so one embed remains, with
     * its header key stored as "referer".
     */
    @Test public void readsTheLiveEventsFeedWithStreamHeaders() throws Exception {
        List<JSONObject> events = parse("events-6", "{\"LiveEvents\":[{\"FirstTeamName\":\"A\",\"SecondTeamName\":\"B\","
                + "\"CupName\":\"Cup\",\"MatchTime\":\"21:00\",\"StreamData\":[{\"StreamLink\":\"https://s.example/a.m3u8\","
                + "\"NewappHeaders\":[\"Referer\"],\"NewappHeadersValues\":[\"https://r.example/\"]},"
                + "{\"StreamLink\":\"https://s.example/b\",\"NewappHeaders\":[\"X\"]}]},{\"FirstTeamName\":\"A\"}]}");
        assertEquals(1, events.size());
        assertEquals("A vs B", events.get(0).getString("title"));
        assertEquals("21:00", events.get(0).getString("timeText"));
        JSONArray embeds = events.get(0).getJSONArray("embeds");
        assertEquals(1, embeds.length());
        assertEquals("https://r.example/", embeds.getJSONObject(0).getJSONObject("headers").getString("referer"));
    }

    /**
     * Channels with a repeated url are dropped, leaving one. In the channels-2 shape the url
     * becomes timstId, the genre id becomes its name, and viewers -3 shows as "0 watching". A body
     * without the expected keys throws for both a channel id and an event id.
     */
    @Test public void readsBothChannelFeedsAndRejectsUnknownBodies() throws Exception {
        List<JSONObject> plain = parse("channels-1", "{\"channels\":[{\"name\":\"News\",\"url\":\"https://e.example/n\"},"
                + "{\"name\":\"Dup\",\"url\":\"https://e.example/n\"}]}");
        assertEquals(1, plain.size());
        List<JSONObject> timst = parse("channels-2", "{\"genres\":[{\"id\":5,\"name\":\"Sport\"}],"
                + "\"channels\":[{\"name\":\"S1\",\"url\":\"abc\",\"genre\":5,\"viewers\":-3}]}");
        assertEquals("abc", timst.get(0).getString("timstId"));
        assertEquals("Sport", timst.get(0).getString("category"));
        assertEquals("0 watching", timst.get(0).getString("status"));
        assertThrows(JSONException.class, () -> parse("channels-1", "{\"items\":[]}"));
        assertThrows(JSONException.class, () -> parse("events-1", "{\"items\":[]}"));
    }

    /**
     * Five sources give two: the repeated url, the protocol-relative url and the one with the
     * header name "Bad Name" are dropped. Without its own headers a source gets the passed base as
     * Referer; its own Referer wins. streamNo counts kept sources, so the second kept source is 2.
     * A null array throws.
     */
    @Test public void mapsSourcesWithTheirHeaders() throws Exception {
        JSONArray sources = ProviderApi.sources(new JSONArray("[{\"url\":\"https://e.example/1\",\"name\":\"A\"},"
                + "{\"url\":\"https://e.example/1\"},{\"url\":\"//e.example/2\"},"
                + "{\"url\":\"https://e.example/3\",\"headers\":{\"Referer\":\"https://own.example/\"}},"
                + "{\"url\":\"https://e.example/4\",\"headers\":{\"Bad Name\":\"x\"}}]"), "https://api.example/");
        assertEquals(2, sources.length());
        assertEquals("https://api.example/", sources.getJSONObject(0).getJSONObject("headers").getString("Referer"));
        assertEquals("https://own.example/", sources.getJSONObject(1).getJSONObject("headers").getString("Referer"));
        assertEquals(2, sources.getJSONObject(1).getInt("streamNo"));
        assertThrows(JSONException.class, () -> ProviderApi.sources(null, ""));
    }

    /**
     * Only http or https with a host is accepted; no scheme, user info or another scheme fails.
     */
    @Test public void webUrlNeedsAWebSchemeAndHost() {
        assertTrue(ProviderApi.webUrl("http://a.example/x"));
        assertFalse(ProviderApi.webUrl("//a.example/x"));
        assertFalse(ProviderApi.webUrl("https://u@a.example/"));
        assertFalse(ProviderApi.webUrl("ftp://a.example/"));
    }
}
