package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;
import static com.telvenia.radioxdevel.MenuTabTest.shows;
import static com.telvenia.radioxdevel.MenuTabTest.top;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.fragments.DashboardFragment;
import com.telvenia.radioxdevel.fragments.FrequenciesFragment;
import com.telvenia.radioxdevel.fragments.LastSongsFragment;
import com.telvenia.radioxdevel.fragments.NewsFragment;
import com.telvenia.radioxdevel.fragments.PlanningDetailFragment;
import com.telvenia.radioxdevel.fragments.PlanningListFragment;
import com.telvenia.radioxdevel.fragments.VideoPodcastCategoryFragment;
import com.telvenia.radioxdevel.fragments.PodcastCategoryListFragment;
import com.telvenia.radioxdevel.fragments.WebFragment;
import com.un4seen.bass.BASS;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.stream.Stream;

import stubs.station.StationServer;

/**
 * The dashboard, layout 1 (DashboardLayout2Test: layout 2): with the theme's LayoutType 1 (the served config with
 * that one value changed, in a copy of stubs/data named by stubs.station.data) the menu tab, now
 * the default tab, shows the dashboard: the on-air block names the programme on air now
 * (planning.json, Italian time) and opens its detail; the grid has a tile per view of channel 0,
 * captioned with the view title, each opening its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * Fifteen tiles, three per row from a to e. TILES[i] is the tile of view i of channel 0.
     */
    private static final int[] TILES = {R.id.dashboard_button_a1, R.id.dashboard_button_a2, R.id.dashboard_button_a3,
            R.id.dashboard_button_b1, R.id.dashboard_button_b2, R.id.dashboard_button_b3, R.id.dashboard_button_c1,
            R.id.dashboard_button_c2, R.id.dashboard_button_c3, R.id.dashboard_button_d1, R.id.dashboard_button_d2,
            R.id.dashboard_button_d3, R.id.dashboard_button_e1, R.id.dashboard_button_e2, R.id.dashboard_button_e3};
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StationServer server;

    /**
     * This class does not extend AppTest, so it stops the server, frees BASS and clears the data
     * property itself.
     */
    @After
    public void tearDown() {
        server.stop();
        BASS.BASS_Free();
        System.clearProperty("stubs.station.data");
    }

    @Test
    public void onAirBlockAndTilesOpenTheirScreens() throws Exception {
        // The config must contain exactly "\"LayoutType\": 0,". Otherwise the replace changes
        // nothing and the served layout stays 0.
        Path data = stationData(tmp.newFolder().toPath(), "\"LayoutType\": 0,", "\"LayoutType\": " + layout() + ",");
        Path config = data.resolve("config-429.json");
        server = startServer();
        MainActivity main = launchMain();

        // the menu tab is the default; its anchor holds the dashboard, titled with the station
        assertTrue(waitUntil(() -> top(main) instanceof DashboardFragment && top(main).getView() != null, 5000));
        assertEquals(MainActivity.menuTab, main.getCurrentPage());
        assertEquals("Radio Cafe", text(main, R.id.main_textview_title));

        // on air now: the programme whose hours hold the time in Italy (layout 1: one label,
        // layout 2: title and hours)
        JSONObject days = new JSONObject(new String(Files.readAllBytes(data.resolve("feeds/planning.json")), "UTF-8")).getJSONObject("days");
        // onAir is worked out again on each poll, so a programme change during the wait is
        // followed. With nothing on air, the expected title is "".
        assertTrue(waitUntil(() -> layout() == 2 ? text(main, R.id.dashboard_top_name_textview).equals(onAir(days).optString("title"))
                && text(main, R.id.dashboard_top_time_textview).equals(main.getString(R.string.dashboard_date_range,
                        onAir(days).optString("hour_start"), onAir(days).optString("hour_end")))
                : text(main, R.id.dashboard_onair_textview).equals(main.getString(R.string.dashboard_on_air_now) + ": "
                        + onAir(days).optString("title").toUpperCase()), 10000));
        String programme = onAir(days).optString("title");
        main.findViewById(R.id.dashboard_top_layout).performClick();
        assertTrue(waitUntil(() -> top(main) instanceof PlanningDetailFragment, 5000));
        assertEquals(programme, text(main, R.id.planning_details_title_textview));
        back(main);

        // captions: the view titles of channel 0 (stubs/data/config-429.json); the Contacts view
        // has no tile and there is no 15th view
        JSONArray views = new JSONObject(new String(Files.readAllBytes(config), "UTF-8"))
                .getJSONObject("Result").getJSONArray("Channels").getJSONObject(0).getJSONArray("Views");
        for (int i = 0; i < TILES.length; i++) {
            // Visibility is set on the tile's enclosing cell, not on the tile.
            View cell = (View) main.findViewById(TILES[i]).getParent();
            // A view has a tile unless it is the Contacts view. Indexes past the last view must be
            // hidden.
            boolean tile = i < views.length() && !views.getJSONObject(i).getString("ViewType").equals("Contacts");
            assertEquals("tile " + i, tile ? View.VISIBLE : View.GONE, cell.getVisibility());
            if (tile) {
                assertTrue(shows(cell, views.getJSONObject(i).getString("ViewTitle")));
            }
        }

        // tiles opening a screen in the menu tab, with the first row of its feed
        int[] tiles = {3, 5, 6, 7, 8, 9, 10, 13};
        Class<?>[] screens = {LastSongsFragment.class, PlanningListFragment.class, NewsFragment.class, PodcastCategoryListFragment.class,
                PodcastCategoryListFragment.class, VideoPodcastCategoryFragment.class, FrequenciesFragment.class, WebFragment.class};
        // null checks only the screen's type, with no feed row.
        String[] shown = {null, "Night Brew", "City", "Interviews", "Playlists", "Backstage", "Milano", null};
        for (int i = 0; i < tiles.length; i++) {
            main.findViewById(TILES[tiles[i]]).performClick();
            Class<?> screen = screens[i];
            String first = shown[i];
            assertTrue("tile " + tiles[i] + " opened " + top(main), waitUntil(() -> screen.isInstance(top(main))
                    && (first == null || shows(top(main).getView(), first)), 10000));
            if (screen == WebFragment.class) {
                assertEquals(server.baseUrl() + "/pages/about.html", shadowOf((WebView) main.findViewById(R.id.myWebView)).getLastLoadedUrl());
            }
            back(main);
        }

        // tiles switching tab: charts, media, then a live channel on the play tab
        int[][] tabTiles = {{4, MainActivity.chartTab}, {11, MainActivity.mediaTab}, {1, MainActivity.playTab}};
        for (int[] t : tabTiles) {
            main.findViewById(TILES[t[0]]).performClick();
            assertTrue("tile " + t[0], waitUntil(() -> main.getCurrentPage() == t[1], 5000));
            // After the last tile the play tab stays, because the title check below needs that
            // tab.
            if (t[1] != MainActivity.playTab) {
                ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(MainActivity.menuTab).select();
                assertTrue(waitUntil(() -> main.getCurrentPage() == MainActivity.menuTab, 5000));
            }
        }
        // The live channel tile is view 1, and the title becomes that view's title.
        assertTrue(waitUntil(() -> text(main, R.id.main_textview_title).equals(views.optJSONObject(1).optString("ViewTitle")), 5000));
    }

    /**
     * Copies stubs/data into dir with from replaced by to in the config, and has the station
     * server started next serve that copy.
     */
    static Path stationData(Path dir, String from, String to) throws java.io.IOException {
        // Files.walk lists each directory before its contents, so folders exist before their files
        // are copied. The first entry is stubs/data itself, mapping onto dir, which already
        // exists; REPLACE_EXISTING keeps that copy from failing.
        try (Stream<Path> files = Files.walk(Paths.get("stubs/data"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, dir.resolve(Paths.get("stubs/data").relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Path config = dir.resolve("config-429.json");
        // Every occurrence of from is replaced. An absent from leaves the config unchanged.
        Files.write(config, new String(Files.readAllBytes(config), "UTF-8").replace(from, to).getBytes("UTF-8"));
        // Read by the next server started. Callers must clear it afterwards.
        System.setProperty("stubs.station.data", dir.toString());
        return dir;
    }

    /** The theme's LayoutType served. */
    protected int layout() {
        return 1;
    }

    /** Today's programme on air now in Italy, or an empty one. */
    private static JSONObject onAir(JSONObject days) {
        // Uses Italian time whatever the JVM's zone is.
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Europe/Rome"));
        // HH:mm is zero-padded, so comparing strings follows clock order: "09:30" sorts before
        // "10:00".
        String time = now.format(DateTimeFormatter.ofPattern("HH:mm"));
        // getValue() runs from 1 for Monday to 7 for Sunday, so minus 1 indexes the array. The
        // feed must have today's key, since optJSONArray gives null otherwise.
        JSONArray today = days.optJSONArray(new String[] {"mon", "tue", "wed", "thu", "fri", "sat", "sun"}[now.getDayOfWeek().getValue() - 1]);
        for (int i = 0; i < today.length(); i++) {
            JSONObject p = today.optJSONObject(i);
            // Both ends are inclusive. At a boundary such as 10:00 shared by two programmes, the
            // earlier entry in the array wins.
            if (time.compareTo(p.optString("hour_start")) >= 0 && time.compareTo(p.optString("hour_end")) <= 0) {
                return p;
            }
        }
        // When no programme matches, the empty object makes optString give "".
        return new JSONObject();
    }

    private static void back(MainActivity main) {
        main.findViewById(R.id.back_imagebutton).performClick();
        // Waits for the dashboard's view too, not just the fragment, before the next tile is
        // clicked.
        assertTrue(waitUntil(() -> top(main) instanceof DashboardFragment && top(main).getView() != null, 5000));
    }
}
