/*
 * Drives the running app against a local stub station server through three menu cards: podcasts,
 * video podcasts and the JSON feed. For each it walks from the category list to the episode list
 * to the details screen, then taps the cover. Audio episodes are checked through the BASS stream
 * handle held by PlayFragment: its URL, its active state, its position after a seek, and the next,
 * previous and back-to-live buttons. The video episode is checked through the intent that starts
 * PlayVideoActivity. Every step polls with waitUntil, because loading and playback finish
 * asynchronously.
 */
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
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.station.StationServer;

/** Podcast, video podcast and JSON-feed cards lead to categories, lists and details; episodes play. */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    /**
     * The test starts it and tearDown stops it, so it must be set before anything can fail.
     */
    private StationServer server;
    private MainActivity main;

    @After
    public void tearDown() {
        server.stop();
        // Releases the BASS audio library after the server stops, so a later test can initialise
        // it again.
        BASS.BASS_Free();
    }

    @Test
    public void podcastsBrowseAndPlay() {
        server = startServer();
        main = launchMain();
        // Episode media URLs are checked against this prefix, for example base +
        // "/media/podcast/morning-1.mp3".
        String media = server.baseUrl() + "/media/";

        // Podcast card: categories (feeds/podcasts.json), a category's episodes, an episode's details.
        menuCard(R.id.menu_podcast_card_view);
        assertEquals(List.of("Interviews", "Morning Espresso"), rows(R.id.podcast_category_list_recycler_view, R.id.podcast_category_title_textview));
        row(R.id.podcast_category_list_recycler_view, 1).performClick();
        assertEquals(List.of("Morning Espresso - Monday recap", "Morning Espresso - Tuesday recap"), rows(R.id.podcast_list_recycler_view, R.id.podcast_title_textview));
        row(R.id.podcast_list_recycler_view, 0).performClick();
        openDetails("Morning Espresso - Monday recap");

        // The cover plays the episode on the play tab: 45 s long, seekable, next, previous, back to live.
        assertPlaying(media + "podcast/morning-1.mp3");
        // Tapping the cover also switches the main tabs to the play tab.
        assertEquals(MainActivity.playTab, ((TabLayout) main.findViewById(R.id.tbl)).getSelectedTabPosition());
        // The length label fills in only once the stream knows its duration, so it is polled for
        // up to 5 s.
        assertTrue(waitUntil(() -> text(R.id.play_podcast_timer_length).equals("00:45"), 5000));
        SeekBar seek = playFragment(main).getView().findViewById(R.id.play_podcast_slider_seek_bar);
        // Waits until at least 45 × 16000 = 720000 bytes of the stream are downloaded, so the seek
        // to 30 s below lands in data that is already fetched.
        assertTrue("downloaded", waitUntil(() -> BASS.BASS_StreamGetFilePosition(handle(), BASS.BASS_FILEPOS_DOWNLOAD) >= 45 * 16000, 15000));
        // The listener's start and stop callbacks frame the progress change, as a user drag would;
        // the seek happens on stop.
        shadowOf(seek).getOnSeekBarChangeListener().onStartTrackingTouch(seek);
        seek.setProgress(30);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        // The position is read back from BASS in seconds, so 30 on the bar must become at least 30
        // s of playback.
        assertTrue(seconds() >= 30);
        assertEquals("00:30", text(R.id.play_podcast_timer_pos));
        clickOnPlay(R.id.play_podcast_prev_button);
        // After the seek the position is at least 30 s, so a value under 30 shows that previous
        // restarted the current episode rather than going to an earlier one.
        assertTrue("previous restarts the episode", seconds() < 30);
        clickOnPlay(R.id.play_podcast_next_button);
        // Next moves to the second episode of the same category.
        assertPlaying(media + "podcast/morning-2.mp3");
        clickOnPlay(R.id.play_podcast_back_to_live_cardview);
        // Back to live replaces the episode with the station's live stream.
        assertPlaying(server.baseUrl() + "/live/cafe");

        // Video podcast card: a video episode's cover opens the video player with its media.
        menuCard(R.id.menu_video_podcast_card_view);
        assertEquals(List.of("Backstage", "Live Sessions"), rows(R.id.podcast_category_list_recycler_view, R.id.podcast_category_title_textview));
        row(R.id.podcast_category_list_recycler_view, 0).performClick();
        row(R.id.podcast_list_recycler_view, 0).performClick();
        openDetails("A day at Radio Cafe");
        // The video player starts as a new activity, so the test waits for an intent to be queued
        // and then takes it.
        assertTrue(waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 3000));
        Intent video = nextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), video.getComponent().getClassName());
        // The player receives the episode's media URL in the "VideoLive" extra.
        assertEquals(media + "video/clip-1.mp4", video.getStringExtra("VideoLive"));

        // JSON-feed card: its own categories (feeds/jsonfeed.json) and an episode that plays.
        menuCard(R.id.menu_jsonfeed1_card_view);
        assertEquals(List.of("Playlists", "Studio clips"), rows(R.id.podcast_category_list_recycler_view, R.id.podcast_category_title_textview));
        row(R.id.podcast_category_list_recycler_view, 0).performClick();
        row(R.id.podcast_list_recycler_view, 1).performClick();
        openDetails("Happy Hour Mix");
        assertPlaying(media + "podcast/playlist-2.mp3");
    }

    /**
     * Each card lives on the menu tab, so that tab is reselected first; the click waits until the
     * card is laid out and visible.
     */
    private void menuCard(int card) {
        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(MainActivity.menuTab).select();
        assertTrue(waitUntil(() -> main.findViewById(card) != null && main.findViewById(card).isShown(), 5000));
        main.findViewById(card).performClick();
    }

    /** The texts of the list's rows, once it has some. */
    private List<String> rows(int list, int textId) {
        // The list is re-read on every poll, and texts is cleared first, so a retry never keeps
        // rows from an earlier attempt.
        List<String> texts = new ArrayList<>();
        assertTrue(waitUntil(() -> {
            RecyclerView rv = main.findViewById(list);
            texts.clear();
            // Reads every adapter position, not only the rows on screen, because row() scrolls
            // each one into view before it reads the text.
            for (int i = 0; rv != null && rv.getAdapter() != null && i < rv.getAdapter().getItemCount(); i++) {
                texts.add(((TextView) row(list, i).findViewById(textId)).getText().toString());
            }
            // An empty list means the feed has not loaded yet, so the wait goes on for up to 10 s.
            return !texts.isEmpty();
        }, 10000));
        return texts;
    }

    /** The row, scrolled into the list. */
    private View row(int list, int position) {
        // The scroll is repeated on each poll because the list may not exist or be bound yet on
        // the first tries.
        waitUntil(() -> {
            RecyclerView rv = main.findViewById(list);
            if (rv != null) rv.scrollToPosition(position);
            return rv != null && rv.findViewHolderForAdapterPosition(position) != null;
        }, 10000);
        // The holder found by the wait is looked up again here; if it never appeared, this returns
        // null and the test fails at this point.
        return ((RecyclerView) main.findViewById(list)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Waits for the details screen of the episode and taps its cover. */
    private void openDetails(String title) {
        // The title doubles as the failure message, so a timeout names the episode the test
        // expected.
        assertTrue(title, waitUntil(() -> text(R.id.podcast_details_title_textview).equals(title), 5000));
        main.findViewById(R.id.podcast_details_cover_imageview).performClick();
    }

    private String text(int id) {
        TextView view = main.findViewById(id);
        // A missing view reads as "", so polling can start before the screen exists without
        // throwing.
        return view == null ? "" : view.getText().toString();
    }

    private void clickOnPlay(int id) { playFragment(main).getView().findViewById(id).performClick(); }

    /**
     * The handle belongs to whatever PlayFragment is playing now, live or episode, so it is
     * fetched again on every call.
     */
    private static int handle() { return PlayFragment.getStreamHandle(); }

    /**
     * Converts the channel's byte position to seconds with BASS's own conversion for that stream.
     */
    private static double seconds() { return BASS.BASS_ChannelBytes2Seconds(handle(), BASS.BASS_ChannelGetPosition(handle(), BASS.BASS_POS_BYTE)); }

    private static void assertPlaying(String url) {
        BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
        // Needs both the filename match and the active-playing state, so a stream that is only
        // opened or still stalled keeps the wait going, for up to 20 s.
        assertTrue("playing " + url, waitUntil(() -> BASS.BASS_ChannelGetInfo(handle(), info) && url.equals(info.filename)
                && BASS.BASS_ChannelIsActive(handle()) == BASS.BASS_ACTIVE_PLAYING, 20000));
    }
}
