package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;
import static com.telvenia.radioxdevel.MenuTabTest.shows;
import static com.telvenia.radioxdevel.MenuTabTest.top;
import static com.telvenia.radioxdevel.NewsTest.waitForRows;
import static org.junit.Assert.*;

import android.content.Intent;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.fragments.MenuFragment;
import com.telvenia.radioxdevel.fragments.NewsListFragment;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.fragments.PodcastItemListFragment;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Answers that come after the app went to the background or after their
 * screen was left. A single-category news feed or video podcast feed answered in the background
 * opens its list once the app is back; song info and frequencies requests that fail after their
 * screen was replaced are only logged. The feeds are those of stubs/data with one category each,
 * in a copy named by stubs.station.data. Its own class: the app starts once in a test JVM, and
 * these screens keep their caches in static fields.
 */
@RunWith(RobolectricTestRunner.class)
public class LateAnswersTest extends AppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void answersAfterBackgroundOrLeavingTheScreen() throws Exception {
        // The stub data is copied into a temporary folder, so the edits below never touch
        // stubs/data.
        Path data = tmp.newFolder().toPath();
        try (Stream<Path> files = Files.walk(Paths.get("stubs/data"))) {
            // Files.walk lists parents before children, so each directory exists before its files
            // are copied. The root maps onto data itself, which REPLACE_EXISTING allows.
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, data.resolve(Paths.get("stubs/data").relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Path news = data.resolve("feeds/news.rss");
        String rss = new String(Files.readAllBytes(news), "UTF-8");
        // Every category becomes "Music", which leaves the news feed with a single category.
        Files.write(news, rss.replaceAll("<category>[^<]*</category>", "<category>Music</category>").getBytes("UTF-8"));
        Path videos = data.resolve("feeds/videopodcasts.json");
        JSONObject feed = new JSONObject(new String(Files.readAllBytes(videos), "UTF-8"));
        // Removing "Live Sessions" leaves the video podcast feed with one category.
        feed.getJSONObject("items").remove("Live Sessions");
        Files.write(videos, feed.toString().getBytes("UTF-8"));
        // The property is set only around startServer and cleared right after, so no later server
        // start in this JVM sees the copy.
        System.setProperty("stubs.station.data", data.toString());
        server = startServer();
        System.clearProperty("stubs.station.data");

        launchSplash(20000);
        Intent intent = nextStartedActivity();
        // A controller is kept instead of using launchMain, so the test can pause, stop and
        // restart the activity.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = app.get();
        assertTrue("song looked up", waitUntil(() -> PlayFragment.currentSong != null
                && Boolean.TRUE.equals(PlayFragment.currentSong.success), 20000));
        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(MainActivity.menuTab).select();
        assertTrue(waitUntil(() -> top(main) instanceof MenuFragment && main.findViewById(R.id.menu_news_card_view).isShown(), 5000));
        FragmentManager menu = main.getFragment(MainActivity.menuTab).getChildFragmentManager();

        // news: the feed is asked for, the app goes to the background, the answer comes
        main.findViewById(R.id.menu_news_card_view).performClick();
        // The click's transaction is committed before the pause, so the feed request is already
        // out when the app goes to the background.
        menu.executePendingTransactions();
        app.pause().stop();
        // This wait runs while the activity is stopped: the answer must open the list in the
        // background.
        assertTrue(waitUntil(() -> top(main) instanceof NewsListFragment, 10000));
        app.restart().resume();
        waitForRows(main, R.id.news_list_recycler_view, 4); // the feed's four articles
        assertEquals("Music", text(main, R.id.news_list_category_title_textview));

        // video podcasts, the same way, from the menu (the news screen, left under the list while
        // the app was in the background, opens the list once more on the way back)
        assertTrue(waitUntil(() -> {
            // Back is pressed until the menu is on top. One press may not do it, since the news
            // screen opens the list once more on the way back.
            if (!(top(main) instanceof MenuFragment)) main.findViewById(R.id.back_imagebutton).performClick();
            return top(main) instanceof MenuFragment && top(main).getView() != null;
        }, 10000));
        main.findViewById(R.id.menu_video_podcast_card_view).performClick();
        menu.executePendingTransactions();
        app.pause().stop();
        assertTrue(waitUntil(() -> top(main) instanceof PodcastItemListFragment, 10000));
        app.restart().resume();
        assertTrue(waitUntil(() -> shows(top(main).getView(), "A day at Radio Cafe"), 10000));

        // a slow network: song details (as a last-songs row opens them) give way to the
        // frequencies, these to the contacts, and only then do their requests fail
        RadioTelveniaApplication.getRequestQueue().stop();
        main.openTrack(PlayFragment.currentSong, true);
        idle(1000);
        main.findViewById(R.id.freq_imagebutton).performClick();
        idle(1000);
        main.findViewById(R.id.mail_imagebutton).performClick();
        idle(1000);
        // The server stops before the queue restarts, so every waiting request fails, after its
        // screen was replaced.
        server.stop();
        RadioTelveniaApplication.getRequestQueue().start();
        idle(2000);
        // The failures leave the contacts screen showing.
        assertTrue(main.findViewById(R.id.contact_mail_text_view).isShown());
    }
}
