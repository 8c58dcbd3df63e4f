/*
 * Checks that the playback notification and the media session control the player. Unlike the other
 * tests it keeps its own server and releases the server and BASS in tearDown. It sets volume 5
 * before launch and waits for autoplay. It then taps notification actions by label, checking the
 * playing state, channel, volume and the relabelled action after each. Next it drives the media
 * session through reflected fields, and finally sends the notification's tap intent to the
 * trampoline activity. Every step waits for the previous state, so the order matters; notification
 * id 429 is used throughout.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubs.station.StationServer;

/** The playback notification and the media session act on the player. */
@RunWith(RobolectricTestRunner.class)
public class PlayerNotificationTest {
    private StationServer server;
    /**
     * Set in the test before any helper runs; extra, actions and tap all read notification 429
     * through it.
     */
    private NotificationManager notifications;

    @After
    public void tearDown() {
        // Runs even when the test fails, freeing BASS so the next test's player starts fresh.
        server.stop();
        BASS.BASS_Free();
    }

    @Test
    public void notificationAndMediaButtonsActOnThePlayer() throws Exception {
        server = startServer();
        Context app = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume 5 is the level that the SILENCE then VOLUME UP round trip must restore.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        audio.setBluetoothA2dpOn(true);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        MainActivity main = launchMain();
        PlayFragment play = playFragment(main);
        // The titles of the first two live channels are what NEXT and PREV must switch between.
        String first = RadioTelveniaApplication.getRadioResult().getAudioLiveChannels().get(0).viewTitle;
        String second = RadioTelveniaApplication.getRadioResult().getAudioLiveChannels().get(1).viewTitle;

        // autoplay: the notification follows the song the stream announces
        assertTrue(waitUntil(() -> PlayFragment.currentSong != null && isPlaying()
                && PlayFragment.currentSong.artist.equals(extra(Notification.EXTRA_TITLE))
                && PlayFragment.currentSong.title.equals(extra(Notification.EXTRA_TEXT)), 20000));
        // Later steps find labels by position: index 0 toggles ADD/REMOVE, 2 toggles STOP/PLAY, 4
        // toggles SILENCE/VOLUME UP.
        assertEquals("[ADD, PREV, STOP, NEXT, SILENCE]", actions().toString());
        String channel = shadowOf(notifications).getNotification(429).getChannelId();
        assertNotNull("the notification's channel exists", notifications.getNotificationChannel(channel));

        tap("ADD");
        assertTrue(waitUntil(() -> PlayFragment.currentSong.isFavorite() && actions().get(0).equals("REMOVE"), 5000));
        tap("SILENCE");
        assertTrue(waitUntil(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0 && actions().get(4).equals("VOLUME UP"), 5000));
        tap("VOLUME UP");
        assertTrue(waitUntil(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 5 && actions().get(4).equals("SILENCE"), 5000));
        tap("NEXT");
        // The wait also needs channelSwitchLocked to be false, so the next tap starts only once
        // that flag is cleared.
        assertTrue(waitUntil(() -> second.equals(PlayFragment.stationName) && isPlaying() && !play.channelSwitchLocked, 15000));
        tap("PREV");
        assertTrue(waitUntil(() -> first.equals(PlayFragment.stationName) && isPlaying() && !play.channelSwitchLocked, 15000));
        tap("STOP");
        assertTrue(waitUntil(() -> !isPlaying() && actions().get(2).equals("PLAY"), 5000));
        tap("PLAY");
        assertTrue(waitUntil(() -> isPlaying() && actions().get(2).equals("STOP"), 15000));

        // the media session: state and metadata for Bluetooth, media buttons as the system sends them
        MediaSessionCompat session = ReflectionHelpers.getStaticField(MainActivity.class, "mediaSession");
        assertTrue(waitUntil(() -> session.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING, 5000));
        // The metadata is read from the session's internal mImpl.mMetadata field.
        MediaMetadataCompat metadata = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mImpl"), "mMetadata");
        assertEquals(PlayFragment.currentSong.artist, metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals(PlayFragment.currentSong.title, metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        press(session, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(waitUntil(() -> second.equals(PlayFragment.stationName) && isPlaying() && !play.channelSwitchLocked, 15000));
        press(session, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertTrue(waitUntil(() -> !isPlaying() && session.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED, 5000));
        press(session, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(waitUntil(() -> isPlaying(), 15000));

        // tapping the notification brings the running app to the front and the trampoline finishes
        while (nextStartedActivity() != null) {
            // drop earlier intents
        }
        // Intents left from the steps above are dropped first, so the next read is the one this
        // tap starts.
        shadowOf(notifications).getNotification(429).contentIntent.send();
        ActivityController<NotificationPlayerActivity> tapped = Robolectric.buildActivity(NotificationPlayerActivity.class, nextStartedActivity());
        // Marking the trampoline as not the task root makes it act as if the app is already
        // running.
        shadowOf(tapped.get()).setIsTaskRoot(false);
        tapped.setup();
        Intent front = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        // REORDER_TO_FRONT brings the existing MainActivity forward instead of starting a new one.
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(tapped.get().isFinishing());
    }

    private static boolean isPlaying() {
        // Paused, stalled or stopped states all count as not playing.
        return BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING;
    }

    private String extra(String key) {
        Notification n = shadowOf(notifications).getNotification(429);
        // null when no notification is posted; a missing extra becomes the string "null" through
        // String.valueOf.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(key));
    }

    private List<String> actions() {
        List<String> titles = new ArrayList<>();
        // Labels are in the notification's action order, which the index checks in the test rely
        // on.
        for (Notification.Action a : shadowOf(notifications).getNotification(429).actions) titles.add(String.valueOf(a.title));
        return titles;
    }

    /** Taps a notification button: its PendingIntent starts NotificationIntentService. */
    private void tap(String title) throws Exception {
        Notification n = shadowOf(notifications).getNotification(429);
        // Looks the button up by its current label, so a toggled button must be tapped by its new
        // label, such as REMOVE after ADD.
        n.actions[actions().indexOf(title)].actionIntent.send();
    }

    /** A media button as the system hands it to the session's callback. */
    private static void press(MediaSessionCompat session, int keyCode) {
        // The framework callback sits inside the compat session behind two mCallback fields; only
        // an ACTION_DOWN event is sent, with no matching up event.
        MediaSession.Callback callback = ReflectionHelpers.getField(ReflectionHelpers.getField(session.getMediaSession(), "mCallback"), "mCallback");
        callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
    }
}
