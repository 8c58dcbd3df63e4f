/*
 * Walks the chart tab from the list of charts into one chart and back, reading the rows the
 * RecyclerViews currently show and comparing them with the charts feed fetched from the stub
 * server. The first Top Cafe song has a preview: a tap is expected to switch to the play tab,
 * start BASS, set currentPodcast to its media and show "artist - title". The second Lounge Picks
 * song has none, and its tap is expected to open song details filled from a song-info lookup.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.un4seen.bass.BASS;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The chart tab lists the charts and a chart's songs; a song with a preview plays it on the play tab, else opens its details. */
@RunWith(RobolectricTestRunner.class)
public class ChartsTest extends AppTest {

    @Test
    public void chartsListSongsPlayPreviewsOrOpenDetails() throws Exception {
        server = startServer();
        MainActivity main = launchMain();
        // The feed maps each chart's name to an array of songs with position, artist, title and,
        // for previews, media.
        JSONObject charts = new JSONObject(get(server.baseUrl() + "/feeds/charts.json")).getJSONObject("charts");
        JSONObject top = charts.getJSONArray("Top Cafe").getJSONObject(0);
        TabLayout tabs = main.findViewById(R.id.tbl);
        tabs.getTabAt(MainActivity.chartTab).select();
        // The charts are expected in this order, Lounge Picks at row 0 and Top Cafe at row 1,
        // which the row indexes below rely on.
        assertTrue("charts listed", waitUntil(() -> Arrays.asList("Lounge Picks", "Top Cafe").equals(categories(main)), 10000));

        // Row 1 is Top Cafe.
        row(main, R.id.podcast_category_list_recycler_view, 1).performClick();
        assertTrue("songs listed", waitUntil(() -> songs(main).size() >= 2, 5000));
        assertEquals("Top Cafe", text(main, R.id.podcast_list_category_title_textview));
        // The adapter holds the whole chart, while songs() reads only laid-out rows; that is why
        // the wait above asks for at least two, not the full length.
        assertEquals(charts.getJSONArray("Top Cafe").length(), ((RecyclerView) main.findViewById(R.id.podcast_list_recycler_view)).getAdapter().getItemCount());
        assertEquals(top.getString("position") + " " + top.getString("artist") + " - " + top.getString("title"), songs(main).get(0));

        // a song with a preview plays it on the play tab
        row(main, R.id.podcast_list_recycler_view, 0).performClick();
        // Both must hold together: the pager on the play tab and the stream handle playing.
        assertTrue("preview plays", waitUntil(() -> main.getViewPager().getCurrentItem() == MainActivity.playTab
                && BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING, 15000));
        assertEquals(top.getString("media"), RadioTelveniaApplication.currentPodcast.media);
        String preview = top.getString("artist") + " - " + top.getString("title");
        assertTrue(waitUntil(() -> preview.equals(text(main, R.id.play_title_text_view)), 3000));

        // a song without one opens its details (Lounge Picks 2: Mara Celeste, catalogue.json s4)
        tabs.getTabAt(MainActivity.chartTab).select();
        idle(300);
        main.findViewById(R.id.back_imagebutton).performClick();
        // categories() is empty while the list is hidden or missing, so a size of 2 means the
        // charts list is on screen again.
        assertTrue(waitUntil(() -> categories(main).size() == 2, 5000));
        row(main, R.id.podcast_category_list_recycler_view, 0).performClick();
        assertTrue(waitUntil(() -> songs(main).size() >= 2 && songs(main).get(1).endsWith("Mara Celeste - Silver Balcony"), 5000));
        row(main, R.id.podcast_list_recycler_view, 1).performClick();
        // Album and label are not in the chart feed; they are expected from the song-info lookup,
        // hence the wait.
        assertTrue("details from the song-info lookup", waitUntil(() -> "Piazza".equals(text(main, R.id.song_details_album_text_view))
                && "Corte Dischi".equals(text(main, R.id.song_details_label_text_view)), 5000));
        assertEquals("Silver Balcony", text(main, R.id.song_details_title_text_view));
    }

    private static List<String> categories(MainActivity main) {
        return rows(main, R.id.podcast_category_list_recycler_view, R.id.podcast_category_title_textview);
    }

    /** "position artist - title" of the chart rows shown. */
    private static List<String> songs(MainActivity main) {
        List<String> songs = new ArrayList<>();
        // The three lists line up by index because each comes from the same children in the same
        // order; a row missing any of the three views would throw here.
        List<String> titles = rows(main, R.id.podcast_list_recycler_view, R.id.song_title);
        List<String> artists = rows(main, R.id.podcast_list_recycler_view, R.id.artist_name);
        List<String> positions = rows(main, R.id.podcast_list_recycler_view, R.id.favorite_item_pos_textview);
        for (int i = 0; i < titles.size(); i++) {
            songs.add(positions.get(i) + " " + artists.get(i) + " - " + titles.get(i));
        }
        return songs;
    }

    private static List<String> rows(MainActivity main, int listId, int textId) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = main.findViewById(listId);
        // A missing or hidden list gives an empty result, so waits can poll before the list
        // exists. Only laid-out children are read, not every adapter item.
        for (int i = 0; list != null && list.isShown() && i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static View row(MainActivity main, int listId, int index) {
        // The child index is the on-screen position; it matches the adapter position only while
        // the list is not scrolled.
        return ((RecyclerView) main.findViewById(listId)).getChildAt(index);
    }
}
