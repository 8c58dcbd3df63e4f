/*
 * One long test walks the volume and meter features in order on a single MainActivity, with
 * autoplay off so that the test starts playback itself. Each step relies on the state the previous
 * one left. The key press that raises the volume from 0 to 1 is the value the notification's
 * unmute must restore. The meter is switched off and on only while the stream plays. The helpers
 * read the music stream volume, read the drawable resource behind an icon, and fire a notification
 * action by its intent action.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.un4seen.bass.BASS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * The volume buttons open their bars, which set the stream volume; the volume keys step it;
 * the notification's volume action mutes and restores it; the icons follow. The level bars run
 * while playing, and the Settings meter switch stops and restarts them.
 */
@RunWith(RobolectricTestRunner.class)
public class VolumeMeterTest extends AppTest {

    @Test
    public void volumeBarsKeysAndMuteSetTheStreamVolumeAndTheMeterFollowsItsSwitch() throws Exception {
        server = startServer();
        Application app = RuntimeEnvironment.getApplication();
        setAutoplay(false);
        MainActivity main = launchMain();
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        View play = playFragment(main).getView();
        ImageView playButton = play.findViewById(R.id.play_volume_button);
        ImageView barButton = main.findViewById(R.id.playbar_volume_button);

        // play screen: button, bar, keys
        SeekBar playBar = play.findViewById(R.id.play_volume_seek_bar);
        playButton.performClick();
        assertEquals(View.VISIBLE, playBar.getVisibility());
        // Bar progress maps one to one onto stream volume steps, as max here and max-1 after the
        // key press show.
        playBar.setProgress(max);
        idle(100);
        assertEquals(max, volume(audio));
        // The play screen's and the play bar's icons must both follow a change made on one bar.
        assertEquals(R.drawable.ic_volume_3_24dp, icon(playButton));
        assertEquals(R.drawable.ic_volume_3_24dp, icon(barButton));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        idle(100);
        assertEquals(max - 1, volume(audio));
        assertEquals(max - 1, playBar.getProgress());
        // One step below max already shows ic_volume_1_24dp, the same icon as volume 1 later.
        assertEquals(R.drawable.ic_volume_1_24dp, icon(playButton));

        play.findViewById(R.id.play_play_pause_button).performClick();
        // BASS itself must report PLAYING for the fragment's stream handle. The level bars are
        // checked only after this.
        assertTrue("playing", waitUntil(() -> BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING, 15000));
        ProgressBar left = main.findViewById(R.id.db_level_progress_bar_left);
        ProgressBar right = main.findViewById(R.id.db_level_progress_bar_right);

        // account tab: the play bar's volume bar and keys; Settings meter switch
        TabLayout tabs = main.findViewById(R.id.tbl);
        tabs.getTabAt(MainActivity.accountTab).select();
        idle(300);
        ((TabLayout) main.findViewById(R.id.user_tab_layout)).getTabAt(1).select();
        assertTrue(waitUntil(() -> main.findViewById(R.id.settings_meter_switch) != null, 5000));
        barButton.performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.playbar_volume_layout).getVisibility());
        ((SeekBar) main.findViewById(R.id.playbar_volume_seek_bar)).setProgress(0);
        idle(100);
        assertEquals(0, volume(audio));
        assertEquals(R.drawable.ic_volume_0_24dp, icon(barButton));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        idle(100);
        // A key press from 0 raises the volume to 1. This is the level the notification's unmute
        // must bring back.
        assertEquals(1, volume(audio));
        assertEquals(R.drawable.ic_volume_1_24dp, icon(barButton));

        View meterSwitch = main.findViewById(R.id.settings_meter_switch);
        meterSwitch.performClick();
        assertTrue("level bars stop", waitUntil(() -> left.getProgress() == 0 && right.getProgress() == 0, 3000));
        // The extra second proves the bars stay at 0 rather than just dipping there.
        idle(1000);
        assertEquals(0, left.getProgress() + right.getProgress());
        meterSwitch.performClick();
        assertTrue("level bars run again", waitUntil(() -> left.getProgress() > 0 && right.getProgress() > 0, 10000));

        // notification volume action: mute, then restore
        sendNotificationAction(main, "com.telvenia.radiocafe.volume");
        // Mute must reach 0 and unmute must restore 1, the volume before muting, not max.
        assertTrue("muted", waitUntil(() -> volume(audio) == 0 && icon(barButton) == R.drawable.ic_volume_0_24dp, 5000));
        sendNotificationAction(main, "com.telvenia.radiocafe.volume");
        assertTrue("unmuted", waitUntil(() -> volume(audio) == 1 && icon(barButton) == R.drawable.ic_volume_1_24dp, 5000));

        // stopped, the bars rest; played again, they run
        ImageView playPause = main.findViewById(R.id.playbar_play_pause_button);
        playPause.performClick();
        // The same levelLock guards the meter thread.
        assertTrue("level bars stop with the stream", waitUntil(() -> left.getProgress() == 0 && right.getProgress() == 0, 3000));
        // the stopped stream's meter thread ends within half a second; a meter started before then gives way to it
        assertTrue(waitUntil(() -> {
            // tryLock succeeds only while no meter holds the lock, and the lock is released at
            // once so the app's next meter can take it.
            boolean free = main.levelLock.tryLock();
            if (free) {
                main.levelLock.unlock();
            }
            return free;
        }, 3000));
        playPause.performClick();
        // The longer limit allows time for the stream to buffer again before it plays.
        assertTrue("level bars run while playing", waitUntil(() -> left.getProgress() > 0 && right.getProgress() > 0, 15000));
    }

    /** Taps the notification's action for the given intent action. */
    private static void sendNotificationAction(MainActivity main, String action) throws Exception {
        // The notification posted under id 429 is the one whose actions are searched.
        Notification n = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(429);
        for (Notification.Action a : n.actions) {
            // The shadow PendingIntent gives back the intent it wraps, and that intent's action
            // identifies the button.
            if (action.equals(shadowOf(a.actionIntent).getSavedIntent().getAction())) {
                a.actionIntent.send();
                return;
            }
        }
        fail("no notification action " + action);
    }

    private static int volume(AudioManager audio) {
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private static int icon(ImageView view) {
        // Gives the resource id the drawable was loaded from, so icons compare as R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
