package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import stubs.station.StationServer;

/** J11: podcast, video podcast and JSON-feed cards lead to categories, lists and details; episodes play. */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    private StationServer server;
    private MainActivity main;

    @After
    public void tearDown() {
        server.stop();
        BASS.BASS_Free();
    }

    @Test
    public void podcastsBrowseAndPlay() {
        server = startServer();
        main = launchMain();
        String media = server.baseUrl() + "/media/";

        // Podcast card: categories (feeds/podcasts.json), a category's episodes, an episode's details.
        menuCard(R.id.menu_podcast_card_view);
        assertEquals(List.of("Interviews", "Morning Espresso"), rows(R.id.podcast_category_list_recycler_view, R.id.podcast_category_title_textview));
        click(R.id.podcast_category_list_recycler_view, 1);
        assertEquals(List.of("Morning Espresso - Monday recap", "Morning Espresso - Tuesday recap"), rows(R.id.podcast_list_recycler_view, R.id.podcast_title_textview));
        click(R.id.podcast_list_recycler_view, 0);
        assertTrue(waitUntil(() -> text(R.id.podcast_details_title_textview).equals("Morning Espresso - Monday recap"), 5000));

        // The cover plays the episode on the play tab: 45 s long, seekable, next, previous, back to live.
        main.findViewById(R.id.podcast_details_cover_imageview).performClick();
        assertPlaying(media + "podcast/morning-1.mp3");
        assertEquals(MainActivity.playTab, ((TabLayout) main.findViewById(R.id.tbl)).getSelectedTabPosition());
        assertTrue(waitUntil(() -> text(R.id.play_podcast_timer_length).equals("00:45"), 5000));
        SeekBar seek = playView().findViewById(R.id.play_podcast_slider_seek_bar);
        assertTrue("downloaded", waitUntil(() -> BASS.BASS_StreamGetFilePosition(handle(), BASS.BASS_FILEPOS_DOWNLOAD) >= 45 * 16000, 15000));
        shadowOf(seek).getOnSeekBarChangeListener().onStartTrackingTouch(seek);
        seek.setProgress(30);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertTrue(seconds() >= 30);
        assertEquals("00:30", text(R.id.play_podcast_timer_pos));
        playView().findViewById(R.id.play_podcast_prev_button).performClick();
        assertTrue("previous restarts the episode", seconds() < 30);
        playView().findViewById(R.id.play_podcast_next_button).performClick();
        assertPlaying(media + "podcast/morning-2.mp3");
        playView().findViewById(R.id.play_podcast_back_to_live_cardview).performClick();
        assertPlaying(server.baseUrl() + "/live/cafe");

        // Video podcast card: a video episode's cover opens the video player with its media.
        menuCard(R.id.menu_video_podcast_card_view);
        assertEquals(List.of("Backstage", "Live Sessions"), rows(R.id.podcast_category_list_recycler_view, R.id.podcast_category_title_textview));
        click(R.id.podcast_category_list_recycler_view, 0);
        click(R.id.podcast_list_recycler_view, 0);
        assertTrue(waitUntil(() -> text(R.id.podcast_details_title_textview).equals("A day at Radio Cafe"), 5000));
        main.findViewById(R.id.podcast_details_cover_imageview).performClick();
        assertTrue(waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 3000));
        Intent video = nextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(media + "video/clip-1.mp4", video.getStringExtra("VideoLive"));

        // JSON-feed card: its own categories (feeds/jsonfeed.json) and an episode that plays.
        menuCard(R.id.menu_jsonfeed1_card_view);
        assertEquals(List.of("Playlists", "Studio clips"), rows(R.id.podcast_category_list_recycler_view, R.id.podcast_category_title_textview));
        click(R.id.podcast_category_list_recycler_view, 0);
        click(R.id.podcast_list_recycler_view, 1);
        assertTrue(waitUntil(() -> text(R.id.podcast_details_title_textview).equals("Happy Hour Mix"), 5000));
        main.findViewById(R.id.podcast_details_cover_imageview).performClick();
        assertPlaying(media + "podcast/playlist-2.mp3");
    }

    private void menuCard(int card) {
        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(MainActivity.menuTab).select();
        assertTrue(waitUntil(() -> main.findViewById(card) != null && main.findViewById(card).isShown(), 5000));
        main.findViewById(card).performClick();
    }

    /** The texts of the list's rows, once it has some. */
    private List<String> rows(int list, int textId) {
        List<String> texts = new ArrayList<>();
        assertTrue(waitUntil(() -> {
            RecyclerView rv = main.findViewById(list);
            texts.clear();
            for (int i = 0; rv != null && rv.getAdapter() != null && i < rv.getAdapter().getItemCount(); i++) {
                texts.add(((TextView) row(list, i).findViewById(textId)).getText().toString());
            }
            return !texts.isEmpty();
        }, 10000));
        return texts;
    }

    /** The row's view, scrolled into the list. */
    private View row(int list, int position) {
        RecyclerView rv = main.findViewById(list);
        rv.scrollToPosition(position);
        waitUntil(() -> rv.findViewHolderForAdapterPosition(position) != null, 5000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int list, int position) {
        waitUntil(() -> main.findViewById(list) != null, 5000);
        row(list, position).performClick();
        idle(300);
    }

    private String text(int id) {
        TextView view = main.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    private View playView() {
        return playFragment(main).getView();
    }

    private static int handle() {
        return PlayFragment.getStreamHandle();
    }

    private static double seconds() {
        return BASS.BASS_ChannelBytes2Seconds(handle(), BASS.BASS_ChannelGetPosition(handle(), BASS.BASS_POS_BYTE));
    }

    /** Waits for the url to play, starting the PlayService the app asks for as the system would. */
    private static void assertPlaying(String url) {
        BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertTrue("playing " + url, waitUntil(() -> {
            if (app.peekNextStartedService() != null) {
                Robolectric.buildService(PlayFragment.PlayService.class, app.getNextStartedService()).create().startCommand(0, 1);
            }
            return BASS.BASS_ChannelGetInfo(handle(), info) && url.equals(info.filename)
                    && BASS.BASS_ChannelIsActive(handle()) == BASS.BASS_ACTIVE_PLAYING;
        }, 20000));
    }
}
