/*
 * Walks the app's list screens under Robolectric: update prompt, home, server picker, live events,
 * channels, fixtures and tables. setUp loads APP and LIST before each test, and some tests reload
 * config to reach other cases. Helpers open an activity from an Intent and read the next Intent it
 * started. texts collects shown texts depth-first, and list returns a RecyclerView after idling
 * the main looper so its rows are laid out. Assertions check visible texts, visibility and started
 * Intents, not adapter contents.
 */
package com.caldeza.fihappkolchi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.caldeza.fihappkolchi.R;
import com.caldeza.fihappkolchi.Servers;
import com.caldeza.fihappkolchi.Web;
import com.caldeza.fihappkolchi.ui.tables.StandingsActivity;
import com.caldeza.fihappkolchi.ui.tables.TableSelectionActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * One channel server and two sports servers whose display_order puts Sixth before Second. It
     * also has a disabled server 3 with no api_url, which the picker must leave out and whose
     * events screen must close.
     */
    static final String LIST = "{\"channels\":[{\"id\":1,\"name\":\"Channels\",\"api_url\":\"https://channels.example/c.json\"}],"
            + "\"sports\":[{\"id\":2,\"name\":\"Second\",\"api_url\":\"https://events.example/e2.json\",\"display_order\":2},"
            + "{\"id\":6,\"name\":\"Sixth\",\"api_url\":\"https://events.example/e6.json\",\"display_order\":1},"
            + "{\"id\":3,\"name\":\"Off\",\"enabled\":false}]}";
    /**
     * Turns on all four home entries, with ClickCount 1. It holds one Spanish league with a live
     * match and one English table with one team.
     */
    static final String APP = "{\"PlayerConfig\":{\"ShowLiveMatches\":true,\"ShowTvChannels\":true,\"ShowFixtures\":true,"
            + "\"ShowTables\":true,\"ClickCount\":1},"
            + "\"FootballFixtures\":[{\"CountryName\":\"Spain\",\"Competitions\":[{\"CompetitionName\":\"Liga\","
            + "\"Fixtures\":[{\"HomeTeam\":\"A\",\"AwayTeam\":\"B\",\"Status\":\"Live\",\"MatchTime\":\"20:00\"}]}]}],"
            + "\"Tables\":[{\"CountryName\":\"England\",\"CompetitionName\":\"League\",\"Teams\":[{\"Position\":1,\"TeamName\":\"Reds\",\"Points\":30}]}]}";

    @Before public void setUp() throws Exception {
        Web.start();
        Servers.load(APP, LIST);
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Parent text comes before children, and only shown TextViews count, so hidden views do not
     * shift the indices tests rely on.
     */
    private static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        if (view instanceof TextView text && view.isShown()) result.add(text.getText().toString());
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) result.addAll(texts(group.getChildAt(i)));
        return result;
    }

    /**
     * Idles after the lookup so that posted adapter updates and layout have run before rows are
     * counted.
     */
    private static RecyclerView list(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test public void updatePromptOpensTheStorePage() throws Exception {
        // Replaces the config with one that asks for an update, keeping LIST.
        Servers.load("{\"PlayerConfig\":{\"ShowUpdate\":true,\"UpdateVersion\":2,\"UpdatePackage\":\"com.example.newapp\"}}", LIST);
        UpdateActivity update = open(UpdateActivity.class, null);
        update.findViewById(R.id.update).performClick();
        Intent store = started(update);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store Intent is ACTION_VIEW, with the target package in the "p" query parameter.
        assertEquals("com.example.newapp", store.getData().getQueryParameter("p"));
    }

    @Test public void homeShowsEntriesByFlagsAndServersAndAsksBeforeExit() throws Exception {
        HomeActivity home = open(HomeActivity.class, null);
        // LiveMatches takes initial focus.
        assertTrue(home.findViewById(R.id.LiveMatches).isFocused());
        home.findViewById(R.id.Tables).performClick();
        assertEquals(TableSelectionActivity.class.getName(), started(home).getComponent().getClassName());
        // Back does not finish at once. It opens an exit dialog, and only the positive button
        // finishes the activity.
        home.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertFalse(home.isFinishing());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
        // With no servers at all, HomeEmpty shows and LiveMatches is hidden even though
        // ShowLiveMatches is true.
        Servers.load("{\"PlayerConfig\":{\"ShowLiveMatches\":true,\"ShowTvChannels\":true}}", "{\"channels\":[],\"sports\":[]}");
        HomeActivity empty = open(HomeActivity.class, null);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.HomeEmpty).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.LiveMatches).getVisibility());
    }

    @Test public void serverPickerListsServersInDisplayOrderAndOpensTheChosenOne() {
        MatchServersActivity picker = open(MatchServersActivity.class, null);
        RecyclerView servers = list(picker, R.id.ServerList);
        // Only the two enabled sports servers appear, sorted by display_order ascending.
        assertEquals(2, servers.getChildCount());
        assertEquals("Sixth", texts(servers.getChildAt(0)).get(0));
        assertEquals("Second", texts(servers.getChildAt(1)).get(0));
        servers.getChildAt(1).performClick();
        Intent events = started(picker);
        assertEquals(ServerOneEventsActivity.class.getName(), events.getComponent().getClassName());
        // The chosen server is passed as "events-" plus its id.
        assertEquals("events-2", events.getStringExtra("serverId"));
    }

    @Test public void liveEventsAreGroupedWithTheirScheduleAndRefreshShowsErrors() throws Exception {
        // Seconds, not milliseconds, to match starts_at and ends_at. The event began a minute ago
        // and ends in an hour, so it is live.
        long now = System.currentTimeMillis() / 1000;
        WebServer.put("events.example", "e2.json", "{\"success\":true,\"streams\":[{\"category\":\"Football\",\"streams\":["
                + "{\"id\":1,\"name\":\"A v B\",\"starts_at\":" + (now - 60) + ",\"ends_at\":" + (now + 3600) + ",\"iframe\":\"https://embed.example/1\"}]},"
                + "{\"category\":\"TV\",\"always_live\":1,\"streams\":[{\"id\":2,\"name\":\"News\",\"iframe\":\"https://embed.example/2\"}]}]}");
        ServerOneEventsActivity events = open(ServerOneEventsActivity.class, new Intent().putExtra("serverId", "events-2"));
        RecyclerView rows = list(events, R.id.Events);
        // Idles inside the await because rows arrive by main-thread posts. Four rows are expected:
        // two category headers and two streams.
        Web.await(() -> { shadowOf(Looper.getMainLooper()).idle(); return rows.getChildCount() == 4; });
        // A category header shows its name and stream count.
        assertEquals("Football · 1", texts(rows.getChildAt(0)).get(0));
        assertTrue(texts(rows.getChildAt(1)).get(1), texts(rows.getChildAt(1)).get(1).startsWith("LIVE · "));
        // A stream in an always_live category is labelled as a 24/7 channel instead of a schedule.
        assertEquals("24/7 channel", texts(rows.getChildAt(3)).get(1));
        rows.getChildAt(1).performClick();
        Intent watch = started(events);
        assertEquals(ServerOneStreamsActivity.class.getName(), watch.getComponent().getClassName());
        // The embeds extra is a JSON array whose first object's embedUrl is the stream's iframe
        // URL.
        assertEquals("https://embed.example/1", new org.json.JSONArray(watch.getStringExtra("embeds")).getJSONObject(0).getString("embedUrl"));
        // Deletes the served file from the directory given by the web.data system property, so the
        // refresh request fails.
        new java.io.File(new java.io.File(System.getProperty("web.data"), "events.example"), "e2.json").delete();
        events.findViewById(R.id.Refresh).performClick();
        TextView status = events.findViewById(R.id.Status);
        Web.await(() -> status.getText().toString().startsWith("Unable to load"));
        // A failed refresh shows an error in the status but keeps the four rows already shown.
        assertEquals(4, rows.getChildCount());
    }

    @Test public void channelsAreGroupedAndKeepFavouritesAndSearch() throws Exception {
        WebServer.put("channels.example", "c.json", "{\"channels\":[{\"name\":\"Sport One\",\"url\":\"https://embed.example/s1\",\"code\":\"gb\",\"category\":\"Sports\"},"
                + "{\"name\":\"News Two\",\"url\":\"https://embed.example/n2\",\"code\":\"us\",\"category\":\"News\"}]}");
        ChannelActivity channels = open(ChannelActivity.class, new Intent().putExtra("serverId", "channels-1"));
        RecyclerView grid = list(channels, R.id.Events);
        // Four rows: two category headers and two channels, with the News group first.
        Web.await(() -> { shadowOf(Looper.getMainLooper()).idle(); return grid.getChildCount() == 4; });
        assertTrue(texts(grid.getChildAt(0)).get(0).startsWith("News"));
        View sport = grid.getChildAt(3);
        assertEquals("Sport One", texts(sport).get(0));
        // A long click marks the channel as a favourite, which adds a Favorites group at the top
        // and prefixes its name with a star.
        sport.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(grid.getChildAt(0)).get(0).startsWith("Favorites"));
        assertEquals("★ Sport One", texts(grid.getChildAt(1)).get(0));
        channels.findViewById(R.id.Search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup keyboard = channels.findViewById(R.id.SearchKeyboard);
        View keyN = null;
        // The search keyboard is a grid of row groups of TextView keys. The key whose text is "n",
        // in any case, is picked.
        for (int row = 0; row < keyboard.getChildCount(); row++)
            for (int key = 0; key < ((ViewGroup) keyboard.getChildAt(row)).getChildCount(); key++) {
                TextView candidate = (TextView) ((ViewGroup) keyboard.getChildAt(row)).getChildAt(key);
                if (candidate.getText().toString().equalsIgnoreCase("n")) keyN = candidate;
            }
        keyN.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Typing "n" leaves two rows, both matching channels without headers. The favourite keeps
        // its star.
        assertEquals(2, grid.getChildCount());
        List<String> found = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) found.add(texts(grid.getChildAt(i)).get(0));
        assertTrue(found.toString(), found.contains("News Two") && found.contains("★ Sport One"));
    }

    @Test public void fixturesListCountriesThenCompetitionsAndMatches() {
        FixturesActivity countries = open(FixturesActivity.class, null);
        RecyclerView rows = list(countries, R.id.TablesList);
        // The first screen lists countries, and clicking one starts FixturesActivity again for
        // that country.
        assertEquals("Spain", texts(rows.getChildAt(0)).get(0));
        rows.getChildAt(0).performClick();
        FixturesActivity spain = open(FixturesActivity.class, started(countries));
        RecyclerView matches = list(spain, R.id.TablesList);
        assertEquals("Spain fixtures", ((TextView) spain.findViewById(R.id.ScreenTitle)).getText().toString());
        // The country screen shows a competition header, then match rows whose second text is
        // "home vs away".
        assertEquals("Liga", texts(matches.getChildAt(0)).get(0));
        assertEquals("A vs B", texts(matches.getChildAt(1)).get(1));
        // A match with Status "Live" shows the LIVE badge.
        assertEquals(View.VISIBLE, matches.getChildAt(1).findViewById(R.id.LiveBadge).getVisibility());
    }

    @Test public void tablesListCompetitionsThenStandings() throws Exception {
        TableSelectionActivity tables = open(TableSelectionActivity.class, null);
        RecyclerView rows = list(tables, R.id.TablesList);
        // A table row shows competition, then country.
        assertEquals(List.of("League", "England"), texts(rows.getChildAt(0)));
        rows.getChildAt(0).performClick();
        Intent standings = started(tables);
        StandingsActivity table = open(StandingsActivity.class, standings);
        RecyclerView teams = list(table, R.id.StandingsRecyclerView);
        assertEquals("League · England", ((TextView) table.findViewById(R.id.LeagueTitle)).getText().toString());
        List<String> row = texts(teams.getChildAt(0));
        assertEquals("1", row.get(0));
        assertEquals("Reds", row.get(1));
        // In a standings row the position and team come first and the points second-to-last.
        assertEquals("30", row.get(row.size() - 2));
        // Config with no Tables makes the selection screen show NoFixturesText.
        Servers.load("{\"PlayerConfig\":{}}", LIST);
        TableSelectionActivity none = open(TableSelectionActivity.class, null);
        assertEquals(View.VISIBLE, none.findViewById(R.id.NoFixturesText).getVisibility());
    }

    @Test public void screensWithoutConfigurationRestartFromTheStart() throws Exception {
        // Clearing the loaded categories makes HomeActivity finish and restart MainActivity.
        com.caldeza.fihappkolchi.config.DataFetcher.mainCategoriesResponse = null;
        HomeActivity home = open(HomeActivity.class, null);
        assertTrue(home.isFinishing());
        assertEquals(MainActivity.class.getName(), started(home).getComponent().getClassName());
        Servers.load(APP, LIST);
        // Opening the disabled server's events screen finishes it straight away, even with config
        // loaded again.
        ServerOneEventsActivity off = open(ServerOneEventsActivity.class, new Intent().putExtra("serverId", "events-3"));
        assertTrue(off.isFinishing());
    }
}
