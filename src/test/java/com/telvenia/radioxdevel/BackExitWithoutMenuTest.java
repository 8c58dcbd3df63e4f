package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.KeyEvent;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radiocafe.R;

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
import java.util.Arrays;
import java.util.List;

/**
 * Back with theme layout 1 but none of the menu sections, so there is no menu tab: the play tab is
 * the default, back from another tab returns to it, and back there goes home. A class of its own:
 * each test class runs the app once, in a JVM of its own (the app keeps its state in static fields).
 */
@RunWith(RobolectricTestRunner.class)
public class BackExitWithoutMenuTest extends AppTest {
    /**
     * The view types removed so that no menu tab is built.
     */
    private static final List<String> MENU_SECTIONS = Arrays.asList("Menu", "Planning", "News", "Podcast", "VideoPodcast");
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clearData() {
        // Cleared so the station data location does not stay set for later runs in this JVM.
        System.clearProperty("stubs.station.data");
    }

    @Test
    public void playTabIsTheDefaultAndBackReachesHome() throws Exception {
        // A copy of the station data with LayoutType 1 in place of 0. Its config is then edited
        // before the server starts.
        Path file = DashboardTest.stationData(tmp.newFolder().toPath(), "\"LayoutType\": 0,", "\"LayoutType\": 1,").resolve("config-429.json");
        JSONObject config = new JSONObject(new String(Files.readAllBytes(file), "UTF-8"));
        JSONArray views = config.getJSONObject("Result").getJSONArray("Channels").getJSONObject(0).getJSONArray("Views");
        // Walking backwards keeps each removal from shifting entries not yet visited.
        for (int i = views.length() - 1; i >= 0; i--) {
            if (MENU_SECTIONS.contains(views.getJSONObject(i).getString("ViewType"))) {
                views.remove(i);
            }
        }
        Files.write(file, config.toString().getBytes("UTF-8"));
        server = startServer();
        // With autoplay off nothing plays, so back on the play tab goes home without the exit
        // dialog.
        setAutoplay(false);
        MainActivity main = launchMain();
        // -1 means no menu tab.
        assertEquals(-1, MainActivity.menuTab);

        assertTrue(waitUntil(() -> main.getViewPager().getCurrentItem() == MainActivity.playTab, 5000));
        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(MainActivity.chartTab).select();
        back(main);
        assertTrue(waitUntil(() -> main.getViewPager().getCurrentItem() == MainActivity.playTab, 5000));
        while (nextStartedActivity() != null) {
            // drop earlier intents
        }
        back(main);
        Intent[] started = {null};
        assertTrue("home", waitUntil(() -> (started[0] = nextStartedActivity()) != null, 2000));
        assertTrue(started[0].hasCategory(Intent.CATEGORY_HOME));
    }

    private static void back(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(100);
    }
}
