/*
 * Starts and stops playback from the play bar twice with autoplay off. It then reads
 * LocalBroadcastManager's mActions map by reflection and counts the receivers registered for the
 * stopforeground action. After PlayService is stopped, that action must have no entry.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.un4seen.bass.BASS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

/** Each play start hands PlayService the start command; it listens for the foreground broadcasts once, and not once stopped. */
@RunWith(RobolectricTestRunner.class)
public class LiveAudioServiceTest extends AppTest {

    @Test
    public void playServiceHasOneReceiverPerStartAndNoneOnceStopped() {
        server = startServer();
        Application app = RuntimeEnvironment.getApplication();
        setAutoplay(false);
        MainActivity main = launchMain();
        ImageView barButton = main.findViewById(R.id.playbar_play_pause_button);
        // Two start–stop cycles. A receiver left over from each start would make the count 2, not
        // 1.
        for (int i = 0; i < 2; i++) {
            barButton.performClick();
            assertTrue("playing", waitUntil(() -> BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING, 15000));
            barButton.performClick();
            idle(200);
        }
        Map<String, List<?>> actions = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app), "mActions");
        assertEquals(1, actions.get("com.telvenia.radiocafe.stopforeground").size());

        app.stopService(new Intent(app, PlayFragment.PlayService.class));
        runServices();
        // LocalBroadcastManager removes an action's entry when its last receiver unregisters, so
        // null means the service's receiver is gone.
        assertNull(actions.get("com.telvenia.radiocafe.stopforeground"));
    }
}
