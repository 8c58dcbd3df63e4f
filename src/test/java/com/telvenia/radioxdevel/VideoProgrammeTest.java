/*
 * Checks that the VideoLive programme updates stop once their PlayFragment is removed, and that no
 * thread dies meanwhile. The fragment's programLock is held while updates run, so it tells the
 * test whether they are still running.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;
import static org.junit.Assert.*;

import androidx.appcompat.app.AlertDialog;

import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/** The programme updates of the VideoLive channel end with the play screen, without a crash. */
@RunWith(RobolectricTestRunner.class)
public class VideoProgrammeTest extends AppTest {

    @Test
    public void programmeUpdatesEndWhenThePlayScreenIsRemoved() {
        server = startServer();
        setAutoplay(false);
        MainActivity main = launchMain();
        PlayFragment play = playFragment(main);
        assertTrue("wasKey", waitUntil(() -> !RadioTelveniaApplication.wasKey.isEmpty(), 10000));
        play.getView().findViewById(R.id.play_channels_cardview).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2); // Cafe TV
        ReentrantLock updater = (ReentrantLock) play.programLock;
        assertTrue("programme updates running", waitUntil(updater::isLocked, 10000));

        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Crashes on any thread are collected instead of ending the run. The previous handler is
        // put back in finally, so later code is unaffected.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            main.getSupportFragmentManager().beginTransaction().remove(play).commitNow();
            assertTrue("programme updates end", waitUntil(() -> !updater.isLocked(), 15000));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Comparing the list's text makes a failure print every collected crash.
        assertEquals("[]", crashes.toString());
    }
}
