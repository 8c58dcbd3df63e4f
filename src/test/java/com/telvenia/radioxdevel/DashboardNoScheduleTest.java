/*
 * Builds station data with layout 2, removes today's entry from the copied planning feed, serves
 * it, and checks the dashboard's on-air block falls back to the station's name and slogan, and
 * that tapping it leaves the dashboard on top of the menu tab.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;
import static com.telvenia.radioxdevel.MenuTabTest.top;
import static org.junit.Assert.*;

import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.fragments.DashboardFragment;
import com.telvenia.radioxdevel.fragments.PlanningListFragment;
import com.telvenia.radioxdevel.fragments.PlayFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The dashboard, layout 2, with a schedule that has no day for today: the on-air block shows the station's
 * name and slogan, and a tap on it opens nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardNoScheduleTest extends AppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void servedDataBack() {
        // Cleared after the test so the property does not carry over to whatever runs next in the
        // same JVM.
        System.clearProperty("stubs.station.data");
    }

    @Test
    public void scheduleWithoutTodayShowsTheStation() throws Exception {
        Path data = DashboardTest.stationData(tmp.newFolder().toPath(), "\"LayoutType\": 0,", "\"LayoutType\": 2,");
        Path planning = data.resolve("feeds/planning.json");
        JSONObject feed = new JSONObject(new String(Files.readAllBytes(planning), "UTF-8"));
        // The day key comes from PlayFragment.getTodayKey, the same key the app looks up, so the
        // removal always matches the day the test runs.
        feed.getJSONObject("days").remove(PlayFragment.getTodayKey());
        Files.write(planning, feed.toString().getBytes("UTF-8"));
        server = startServer();
        MainActivity main = launchMain();

        // Waiting for a non-empty planningCache makes sure the planning feed has loaded, so the
        // fallback text comes from the missing day and not from a feed not yet fetched.
        assertTrue(waitUntil(() -> top(main) instanceof DashboardFragment && !PlanningListFragment.planningCache.isEmpty(), 10000));
        assertTrue(waitUntil(() -> "Radio Cafe".equals(text(main, R.id.dashboard_top_name_textview))
                && "Coffee, music and friends".equals(text(main, R.id.dashboard_top_time_textview)), 5000));
        main.findViewById(R.id.dashboard_top_layout).performClick();
        // Half a second gives any navigation the tap might start time to happen, so the dashboard
        // still on top means nothing opened.
        idle(500);
        assertTrue(top(main) instanceof DashboardFragment);
    }
}
