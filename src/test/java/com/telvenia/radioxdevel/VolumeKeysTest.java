package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The activity steps the volume for a volume key itself, so it takes the key; a key it leaves
 * unhandled goes on to the window, whose own volume handling steps the volume once more. A class of
 * its own: each test class runs the app once, in a JVM of its own (the app keeps its state in static fields).
 */
@RunWith(RobolectricTestRunner.class)
public class VolumeKeysTest extends AppTest {

    @Test
    public void theActivityTakesTheVolumeKeysItApplies() {
        server = startServer();
        setAutoplay(false);
        MainActivity main = launchMain();
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // Starting at 3 leaves room both ways; 4 after volume up shows the volume stepped once,
        // not once by the activity and again by the window.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // True means the activity consumed the key, so the window never sees it.
        assertTrue("volume up taken", main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        idle(100);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue("volume down taken", main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        idle(100);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
