package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.station.StationServer;

/**
 * J3: while a live channel plays, its song (the stream's ICY title, or the metadata provider's
 * reply) shows on the play screen, the play bar and the notification, and the song-info cover
 * replaces the logo.
 */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {
    private StationServer server;

    @After
    public void tearDown() {
        server.stop();
        BASS.BASS_Free();
    }

    @Test
    public void songFromStreamTagsAndFromTheMetadataProviderShowsWithItsCover() {
        server = startServer();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.sp_key_settings_autoplay), false).commit();
        MainActivity main = launchMain();
        playFragment(main).getView().findViewById(R.id.play_play_pause_button).performClick();
        LiveAudioTest.startPlayService(app);

        assertTrue("ICY song shown", waitUntil(() -> showsSong(main, server.nowPlaying("cafe")), 30000));
        System.out.println("NP " + server.nowPlaying("cafe"));
        ImageView logo = playFragment(main).getView().findViewById(R.id.logo_radio);
        assertTrue("cover shown", waitUntil(() -> PlayFragment.coverBitmap != null && logo.getTag() == PlayFragment.coverBitmap
                && ((BitmapDrawable) ((ImageView) main.findViewById(R.id.playbar_logo)).getDrawable()).getBitmap() == PlayFragment.coverBitmap, 10000));

        playFragment(main).getView().findViewById(R.id.play_next_button).performClick();
        for (int i = 0; i < 5 && !"/live/lounge".equals(streamPath()); i++) {
            LiveAudioTest.startPlayService(app);
            waitUntil(() -> false, 300);
        }
        assertTrue("provider song shown", waitUntil(() -> showsSong(main, server.nowPlaying("lounge")), 30000));
        System.out.println("NP " + server.nowPlaying("lounge"));
    }

    private static String streamPath() {
        BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
        return BASS.BASS_ChannelGetInfo(PlayFragment.getStreamHandle(), info) ? android.net.Uri.parse(info.filename).getPath() : null;
    }

    /** "Artist - Title" on the play screen, the play bar and the notification. */
    private static boolean showsSong(MainActivity main, String song) {
        View play = playFragment(main).getView();
        Notification n = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(429);
        return song.equals(text(play, R.id.play_artist_text_view) + " - " + text(play, R.id.play_title_text_view))
                && song.equals(text(main.getWindow().getDecorView(), R.id.playbar_artist_text_view) + " - " + text(main.getWindow().getDecorView(), R.id.playbar_title_text_view))
                && n != null && song.equals(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }
}
