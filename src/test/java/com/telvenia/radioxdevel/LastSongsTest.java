/*
 * Checks song details against the stub server's songinfo endpoint. The test waits for autoplay's
 * song lookup, taps the logo and compares the details with the answer for the song on air. It then
 * opens last songs from the menu tab and checks the visible rows against the lastsongs feed. The
 * second row must open details for its own song. expected and details build the same "artist /
 * title / album / label / position" string, so one assertEquals covers all five fields.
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
import com.telvenia.radioxdevel.model.Song;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** The logo and the menu's last songs open song details filled from the song-info lookup. */
@RunWith(RobolectricTestRunner.class)
public class LastSongsTest extends AppTest {

    @Test
    public void logoAndLastSongsOpenDetailsFromTheSongInfoLookup() throws Exception {
        server = startServer();
        MainActivity main = launchMain();
        // autoplay (on by default) starts the live channel
        assertTrue("song looked up", waitUntil(() -> PlayFragment.currentSong != null
                && Boolean.TRUE.equals(PlayFragment.currentSong.success), 20000));
        Song onAir = PlayFragment.currentSong;
        main.findViewById(R.id.logo_radio).performClick();
        assertTrue("logo opens details", waitUntil(() -> details(main) != null, 3000));
        assertEquals(expected(onAir.artist, onAir.title), details(main));

        main.findViewById(R.id.back_imagebutton).performClick();
        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(MainActivity.menuTab).select();
        idle(300);
        // The feed is read before and after opening the list, because the song on air can change
        // in between. The rows shown must match one of the two readings.
        String before = lastSongs();
        main.findViewById(R.id.menu_last_songs_card_view).performClick();
        assertTrue("last songs listed", waitUntil(() -> rows(main).size() >= 2, 5000));
        String after = lastSongs();
        RecyclerView list = main.findViewById(R.id.last_song_list_recycler_view);
        // Item count against the later reading: for a feed of three titles, split on '|' gives 3.
        assertEquals(after.split("\\|").length, list.getAdapter().getItemCount());
        String shown = String.join("|", rows(main));
        // Only laid-out rows are children, so the shown text is a leading part of the feed. For
        // example, rows "A - x|B - y" match a feed "A - x|B - y|C - z".
        assertTrue(shown + " opens " + after, before.startsWith(shown) || after.startsWith(shown));

        View row = list.getChildAt(1);
        // A row's text is "artist - title", so the split yields the artist at 0 and the title at
        // 1.
        String[] song = rows(main).get(1).split(" - ");
        // a row opens once its song-info search has answered
        assertTrue("row opens details", waitUntil(() -> { row.performClick(); return details(main) != null; }, 5000));
        assertTrue(waitUntil(() -> expected(song[0], song[1]).equals(details(main)), 5000));
    }

    /** What the details show for a song, from the song-info lookup of the station server. */
    private String expected(String artist, String title) {
        try {
            JSONObject info = new JSONObject(get(server.baseUrl() + "/api/songinfo?artist=" + URLEncoder.encode(artist, "UTF-8")
                    + "&title=" + URLEncoder.encode(title, "UTF-8")));
            JSONObject charts = info.optJSONObject("charts");
            // Position is "#" plus the weekly curposition from earone (for "12", "#12"), or "n/a"
            // when the answer has no charts object.
            return artist + " / " + title + " / " + info.getJSONObject("song").getString("album") + " / " + info.getString("label")
                    + " / " + (charts == null ? "n/a" : "#" + charts.getJSONObject("earone").getJSONObject("weekly").getString("curposition"));
        } catch (Exception e) {
            // Wrapping every checked exception lets expected be used inside waitUntil lambdas and
            // plain assertions alike.
            throw new AssertionError(e);
        }
    }

    private String lastSongs() throws Exception {
        StringBuilder s = new StringBuilder();
        JSONArray items = new JSONObject(get(server.baseUrl() + "/feeds/lastsongs.json?stream=cafe")).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            s.append(i > 0 ? "|" : "").append(items.getJSONObject(i).getString("title"));
        }
        return s.toString();
    }

    private static String details(MainActivity main) {
        TextView title = main.findViewById(R.id.song_details_title_text_view);
        // A details title that is missing or not shown yields null, which the waits treat as "not
        // open yet".
        if (title == null || !title.isShown()) return null;
        return text(main, R.id.song_details_artist_text_view) + " / " + text(main, R.id.song_details_title_text_view) + " / "
                + text(main, R.id.song_details_album_text_view) + " / " + text(main, R.id.song_details_label_text_view) + " / "
                + text(main, R.id.song_details_position_text_view);
    }

    private static List<String> rows(MainActivity main) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = main.findViewById(R.id.last_song_list_recycler_view);
        // No rows are read while the list is absent or hidden, so rows returns an empty list then.
        for (int i = 0; list != null && list.isShown() && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            texts.add(((TextView) row.findViewById(R.id.artist_name)).getText() + " - " + ((TextView) row.findViewById(R.id.song_title)).getText());
        }
        return texts;
    }
}
