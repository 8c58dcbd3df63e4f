/*
 * Checks the menu tab built from the served config. It waits for MenuFragment in the tab's anchor
 * and checks the title and card labels. Then, for each of six cards, it clicks the card, waits
 * until the expected screen class is on top and shows its feed's first row, and goes back. Three
 * parallel arrays pair each card with its screen class and expected text by index, so they must
 * stay aligned. top finds the current fragment through the tab's wrapper, and shows searches a
 * view tree for a visible text.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.fragments.LastSongsFragment;
import com.telvenia.radioxdevel.fragments.MenuFragment;
import com.telvenia.radioxdevel.fragments.NewsFragment;
import com.telvenia.radioxdevel.fragments.PlanningListFragment;
import com.telvenia.radioxdevel.fragments.VideoPodcastCategoryFragment;
import com.telvenia.radioxdevel.fragments.PodcastCategoryListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The menu tab, layout 0 (the served config): it shows the MenuFragment cards the config's
 * views imply, titled from the views, and each card opens its screen with its feed's content
 * (stubs/data/feeds); back returns to the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTabTest extends AppTest {

    @Test
    public void menuCardsOpenTheirScreens() {
        server = startServer();
        MainActivity main = launchMain();
        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(MainActivity.menuTab).select();
        // The view is checked too, because the card lookups below need the fragment inflated, not
        // just attached.
        assertTrue(waitUntil(() -> top(main) instanceof MenuFragment && top(main).getView() != null, 5000));
        assertEquals(main.getString(R.string.tab_menu_name), text(main, R.id.main_textview_title));
        assertEquals("Podcasts", text(main, R.id.menu_podcast_textview));
        assertEquals("Videos", text(main, R.id.menu_video_podcast_textview));
        assertEquals("Playlists", text(main, R.id.menu_jsonfeed1_textview));
        // Only one extra JSON feed comes from the config, so the second feed card is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.menu_jsonfeed2_card_view).getVisibility());

        int[] cards = {R.id.menu_last_songs_card_view, R.id.menu_planning_card_view, R.id.menu_news_card_view,
                R.id.menu_podcast_card_view, R.id.menu_video_podcast_card_view, R.id.menu_jsonfeed1_card_view};
        // The sixth card opens the same screen class as the podcasts card; only its content,
        // "Playlists", tells them apart.
        Class<?>[] screens = {LastSongsFragment.class, PlanningListFragment.class, NewsFragment.class,
                PodcastCategoryListFragment.class, VideoPodcastCategoryFragment.class, PodcastCategoryListFragment.class};
        // the first row of each screen's feed (categories in name order); the last songs depend on
        // the stream clock: any row
        String[] shown = {null, "Night Brew", "City", "Interviews", "Backstage", "Playlists"};
        for (int i = 0; i < cards.length; i++) {
            assertEquals(View.VISIBLE, main.findViewById(cards[i]).getVisibility());
            main.findViewById(cards[i]).performClick();
            Class<?> screen = screens[i];
            // Copied into locals each turn so the lambda can capture them.
            String text = shown[i];
            // The 10000 limit allows time for the feed to load from the stub server before the
            // text appears.
            assertTrue("card " + i + " opened " + top(main), waitUntil(() -> screen.isInstance(top(main))
                    && (text == null ? main.findViewById(R.id.last_song_list_recycler_view) != null
                            && ((ViewGroup) main.findViewById(R.id.last_song_list_recycler_view)).getChildCount() > 0
                        : shows(top(main).getView(), text)), 10000));
            main.findViewById(R.id.back_imagebutton).performClick();
            // The news card being found again confirms the menu's view is back, not just the
            // fragment.
            assertTrue(waitUntil(() -> top(main) instanceof MenuFragment && main.findViewById(R.id.menu_news_card_view) != null, 5000));
        }
    }

    /** The fragment in the menu tab's anchor. */
    static Fragment top(MainActivity main) {
        // null before the tab's wrapper exists; callers use instanceof, which is false on null, so
        // their waits keep polling.
        Fragment wrapper = main.getFragment(MainActivity.menuTab);
        return wrapper == null ? null : wrapper.getChildFragmentManager().findFragmentById(R.id.menu_wrapper_anchor);
    }

    /** Whether a text view under root shows text. */
    static boolean shows(View root, String text) {
        // A matching but hidden view returns false, and the caller's loop goes on to its siblings.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root.isShown();
        }
        if (root instanceof ViewGroup) {
            // Depth-first; the first visible match ends the search.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
