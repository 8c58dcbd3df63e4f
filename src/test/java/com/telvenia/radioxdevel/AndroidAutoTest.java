/*
 * Starts the server and the app in car mode, then builds the browser service from the browse
 * intent and registers its binder, so that a MediaBrowserCompat can connect to it. After
 * connecting, the client subscribes to the root, and the test checks for one playable item per
 * audio live channel. It then calls the session's callback directly, the way the system delivers
 * car controls, and checks the station, the BASS stream state, the controller's playback state and
 * the session metadata after play, skip and pause.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.model.RadioView;
import com.un4seen.bass.BASS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;


/** A car browser client lists the stations, plays one by media id and controls playback. */
@RunWith(RobolectricTestRunner.class)
public class AndroidAutoTest extends AppTest {

    @Test
    public void carClientBrowsesPlaysAndControls() {
        server = startServer();
        Context app = RuntimeEnvironment.getApplication();
        ((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).enableCarMode(0);
        launchMain();
        List<RadioView> stations = RadioTelveniaApplication.getRadioResult().getAudioLiveChannels();

        // the car binds the browser service and connects, as Android Auto does
        ComponentName name = new ComponentName(app, MyAndroidAutoMusicService.class);
        Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(name);
        ServiceController<MyAndroidAutoMusicService> car = Robolectric.buildService(MyAndroidAutoMusicService.class, bind).create();
        // Robolectric's bindService finds no binder for a component unless one is registered; this
        // maps the name to the service's onBind result.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(name, car.get().onBind(bind));
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals.
        boolean[] connected = {false};
        MediaBrowserCompat browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback() {
            @Override public void onConnected() { connected[0] = true; }
        }, null);
        browser.connect();
        // waitUntil runs the main looper, where the connection and subscription callbacks are
        // delivered.
        assertTrue(waitUntil(() -> connected[0], 5000));
        assertEquals("radioxdevel_root", browser.getRoot());
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        browser.subscribe(browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) { items.addAll(children); }
        });
        assertTrue(waitUntil(() -> !items.isEmpty(), 5000));
        assertEquals(stations.size(), items.size());
        for (int i = 0; i < items.size(); i++) {
            // Media ids are list positions as text, so "1" below means the second audio live
            // channel.
            assertEquals(String.valueOf(i), items.get(i).getMediaId());
            assertEquals(stations.get(i).viewTitle, String.valueOf(items.get(i).getDescription().getTitle()));
            assertTrue(items.get(i).isPlayable());
        }

        // the car's controls reach the service's session as the system delivers them
        MediaControllerCompat controller = new MediaControllerCompat(app, browser.getSessionToken());
        MediaSessionCompat session = ReflectionHelpers.getField(car.get(), "mediaSession");
        // The framework session wraps the compat callback; taking the inner one lets the test call
        // the controls as if the system forwarded them.
        MediaSession.Callback controls = ReflectionHelpers.getField(ReflectionHelpers.getField(session.getMediaSession(), "mCallback"), "mCallback");
        controls.onPlayFromMediaId("1", null);
        assertTrue(waitUntil(() -> stations.get(1).viewTitle.equals(PlayFragment.stationName), 5000));
        controls.onPlay();
        assertTrue(waitUntil(() -> isPlaying() && PlayFragment.currentSong != null
                && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING, 20000));
        // The metadata is read from the session's internal field; the album carries the station
        // title.
        MediaMetadataCompat shown = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mImpl"), "mMetadata");
        assertEquals(stations.get(1).viewTitle, shown.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
        controls.onSkipToNext();
        // Skipping next from position 1 is expected to land on position 0.
        assertTrue(waitUntil(() -> stations.get(0).viewTitle.equals(PlayFragment.stationName) && isPlaying(), 15000));
        controls.onPause();
        assertTrue(waitUntil(() -> !isPlaying() && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED, 10000));
    }

    private static boolean isPlaying() {
        // Asks BASS for the state of the stream handle that the play screen holds.
        return BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING;
    }
}
