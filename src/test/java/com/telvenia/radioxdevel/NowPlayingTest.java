package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.un4seen.bass.BASS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * While a live channel plays, its song (the stream's ICY title, or the metadata provider's
 * reply) shows on the play screen, the play bar and the notification, and the song-info cover
 * replaces the logo.
 */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest extends AppTest {

    @Test
    public void songsFromStreamTagsAndFromTheMetadataProviderShowWithTheCover() {
        // songs of 10 s, so that a song change comes soon
        System.setProperty("stubs.station.songSeconds", "10");
        server = startServer();
        Application app = RuntimeEnvironment.getApplication();
        // Autoplay is off, so the stream starts from the tap below, after the screen is up.
        setAutoplay(false);
        MainActivity main = launchMain();
        playFragment(main).getView().findViewById(R.id.play_play_pause_button).performClick();

        followsSongs(main, "cafe");
        ImageView logo = playFragment(main).getView().findViewById(R.id.logo_radio);
        ImageView barLogo = main.findViewById(R.id.playbar_logo);
        // These are identity checks: the play logo's tag and the play bar's bitmap must be the
        // very cover object that PlayFragment holds.
        assertTrue("song cover shown", waitUntil(() -> PlayFragment.coverBitmap != null && logo.getTag() == PlayFragment.coverBitmap
                && ((BitmapDrawable) barLogo.getDrawable()).getBitmap() == PlayFragment.coverBitmap, 10000));

        // the second live channel names a metadata provider instead of using the stream's tags
        playFragment(main).getView().findViewById(R.id.play_next_button).performClick();
        // Next moves to the following live channel. The path of the stream BASS has open tells
        // when lounge is the one playing.
        assertTrue(waitUntil(() -> "/live/lounge".equals(streamPath()), 15000));
        followsSongs(main, "lounge");
    }

    /** Waits for the song on air to show, then for the next one. */
    private void followsSongs(MainActivity main, String stream) {
        // A one-element array, because the lambda cannot assign a local. It keeps the song last
        // seen on air.
        String[] first = new String[1];
        // Each poll reads the song on air again, so a song change during the wait does not fail
        // it.
        assertTrue("song on " + stream + " shown", waitUntil(() -> showsSong(main, first[0] = server.nowPlaying(stream)), 25000));
        assertTrue("next song on " + stream + " shown", waitUntil(() -> {
            String now = server.nowPlaying(stream);
            // The next song must differ from the first one seen and show in all three places. With
            // 10 s songs, this falls within the 25 s.
            return !now.equals(first[0]) && showsSong(main, now);
        }, 25000));
    }

    private static String streamPath() {
        BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
        // Null when BASS has no info for the current handle.
        return BASS.BASS_ChannelGetInfo(PlayFragment.getStreamHandle(), info) ? android.net.Uri.parse(info.filename).getPath() : null;
    }

    /** "Artist - Title" on the play screen, the play bar and the notification. */
    private static boolean showsSong(MainActivity main, String song) {
        View play = playFragment(main).getView();
        // The player's notification id. The result is null until the notification is posted.
        Notification n = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(429);
        // The notification carries the artist as its title and the song title as its text.
        return song.equals(text(play, R.id.play_artist_text_view) + " - " + text(play, R.id.play_title_text_view))
                && song.equals(text(main.getWindow().getDecorView(), R.id.playbar_artist_text_view) + " - " + text(main.getWindow().getDecorView(), R.id.playbar_title_text_view))
                && n != null && song.equals(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
