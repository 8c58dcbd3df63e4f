package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radiocafe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * The play screen's ticker shows the categories of the channel's news feed; the menu news
 * card lists the feed's categories, a category its articles with dates, an article opens in the
 * web view. Expected values from stubs/data/feeds/news.rss.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest extends AppTest {

    @Test
    public void tickerCategoriesListAndArticle() {
        server = startServer();
        MainActivity main = launchMain();

        TextView ticker = playFragment(main).getView().findViewById(R.id.play_audio_news_scroll_textview);
        // The categories of the feed's items, in feed order and with duplicates kept (Music
        // twice), each followed by "  ||  ". Trim drops the outer spaces. This is polled because
        // the feed loads in the background.
        assertTrue("ticker: " + ticker.getText(), waitUntil(() ->
                ticker.getText().toString().trim().equals("Music  ||  Radio Cafe  ||  City  ||  Music  ||"), 10000));
        assertEquals(View.VISIBLE, main.findViewById(R.id.play_audio_news_scroll_layout).getVisibility());

        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(MainActivity.menuTab).select();
        assertTrue(waitUntil(() -> main.findViewById(R.id.menu_news_card_view) != null, 5000));
        main.findViewById(R.id.menu_news_card_view).performClick();

        // categories in name order, each once
        RecyclerView categories = waitForRows(main, R.id.news_category_list_recycler_view, 3);
        // Sorted by name and merged: the feed's four item categories give three rows.
        assertEquals("City", text(row(categories, 0), R.id.news_category_title_textview));
        assertEquals("Music", text(row(categories, 1), R.id.news_category_title_textview));
        assertEquals("Radio Cafe", text(row(categories, 2), R.id.news_category_title_textview));
        assertEquals(main.getString(R.string.menu_news), text(main.getWindow().getDecorView(), R.id.main_textview_title));

        // the Music articles in feed order: date, title, play icon only for the video
        row(categories, 1).performClick();
        // Only the Music items, in feed order.
        RecyclerView articles = waitForRows(main, R.id.news_list_recycler_view, 2);
        assertEquals("Music", text(main.getWindow().getDecorView(), R.id.news_list_category_title_textview));
        assertEquals("Luna Park announce a summer tour", text(row(articles, 0), R.id.news_title_textview));
        // the date of "Mon, 06 May 2024 08:30:00 +0200" where the device is
        assertEquals(ZonedDateTime.parse("Mon, 06 May 2024 08:30:00 +0200", DateTimeFormatter.RFC_1123_DATE_TIME)
                        .withZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.US)),
                text(row(articles, 0), R.id.news_pub_date_textview));
        assertEquals(View.GONE, row(articles, 0).findViewById(R.id.news_item_play_imageview).getVisibility());
        assertEquals("Video: Orbit Lane live session", text(row(articles, 1), R.id.news_title_textview));
        assertEquals(View.VISIBLE, row(articles, 1).findViewById(R.id.news_item_play_imageview).getVisibility());

        // an article opens its link in the web view
        row(articles, 0).performClick();
        assertTrue(waitUntil(() -> main.findViewById(R.id.myWebView) != null, 5000));
        WebView web = main.findViewById(R.id.myWebView);
        // The exact URL the web view was last asked to load, under the stub server's base URL.
        assertEquals(server.baseUrl() + "/pages/news.html?id=tour", shadowOf(web).getLastLoadedUrl());
    }

    /** The list with the given id once it shows rows rows; fails after 10 s. */
    static RecyclerView waitForRows(MainActivity main, int id, int rows) {
        // This needs both the right adapter count and at least one laid-out child. The count can
        // be right before any row view exists, and row() needs the views.
        boolean shown = waitUntil(() -> {
            RecyclerView list = main.findViewById(id);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == rows
                    && list.getChildCount() > 0;
        }, 10000);
        RecyclerView list = main.findViewById(id);
        // The list is read again so that a failure reports the count seen last. A null list or
        // adapter reports 0.
        assertTrue("rows of " + list + ": " + (list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount()), shown);
        return list;
    }

    /** The row at position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        // An off-screen position has no view holder until it is scrolled to. The wait lets the
        // layout pass run.
        list.scrollToPosition(position);
        assertTrue(waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 5000));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
