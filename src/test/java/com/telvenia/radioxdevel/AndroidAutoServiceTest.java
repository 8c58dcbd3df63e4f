package com.telvenia.radioxdevel;

import static org.junit.Assert.*;

import android.content.Intent;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The car's browser service without the main screen, and across a reconnect. A class of its own:
 * each test class runs in a JVM of its own (the app keeps its state in static fields), and
 * AndroidAutoTest's start of the app fails after another test's application in that JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidAutoServiceTest {

    /** The car reconnects: the destroyed service's released session is left alone by later updates. */
    @Test
    public void destroyedServiceNoLongerDrivesItsSession() {
        // No server and no MainActivity: the service starts on its own, as when the car connects
        // first.
        ServiceController<MyAndroidAutoMusicService> old = Robolectric.buildService(MyAndroidAutoMusicService.class).create();
        MediaSessionCompat session = ReflectionHelpers.getField(old.get(), "mediaSession");
        // This is the metadata object the session holds before the service is destroyed.
        Object shown = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mImpl"), "mMetadata");
        old.destroy();
        Robolectric.buildService(MyAndroidAutoMusicService.class).create();
        // sendBroadcastSync delivers the cover update at once to every registered receiver. If the
        // destroyed service still reacted, the old session's metadata would be replaced.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcastSync(new Intent("AndroidAutoIntentActionUpdateCover"));
        // assertSame checks identity: any new metadata object fails, even one with equal content.
        assertSame(shown, ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mImpl"), "mMetadata"));
    }

    /** The car's play and skip controls before the main screen exists do not crash the app. */
    @Test
    public void carControlsWithoutMainScreenDoNotCrash() {
        ServiceController<MyAndroidAutoMusicService> car = Robolectric.buildService(MyAndroidAutoMusicService.class).create();
        MediaSessionCompat session = ReflectionHelpers.getField(car.get(), "mediaSession");
        // The framework callback wraps the compat one. Its inner callback is the app's own
        // handler, reached here as the system would reach it.
        MediaSession.Callback controls = ReflectionHelpers.getField(ReflectionHelpers.getField(session.getMediaSession(), "mCallback"), "mCallback");
        // Passes if none of these calls throws.
        controls.onPlay();
        controls.onPlayFromMediaId("0", null);
        controls.onSkipToNext();
        controls.onSkipToPrevious();
    }
}
