package com.telvenia.radioxdevel;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A full screen video paused and left, then a new one opened later: the new screen stays open.
 * A class of its own: each test class runs in a JVM of its own (the app keeps its state in static
 * fields), and VideoTest's start of the app fails after another test's application in that JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class FullscreenVideoTest {

    @Test
    public void fullscreenVideoOpensAgainAfterOneWasPausedAndLeft() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayVideoActivity.class).putExtra("VideoLive",
                RuntimeEnvironment.getApplication().getString(com.telvenia.radiocafe.R.string.station_server_url) + "/video/tv.m3u8");
        ActivityController<PlayVideoActivity> first = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup();
        // The video is paused before the first screen is left, so it goes away holding a paused
        // player. mVideoView is read through the class, and here it belongs to the first screen.
        PlayVideoActivity.mVideoView.pause();
        first.pause().stop().destroy();
        // This uses the same intent, started only after the first controller is destroyed.
        // isFinishing is read right after setup, so a screen that closes itself during start fails
        // the test.
        PlayVideoActivity again = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup().get();
        assertFalse("the new video screen closed itself", again.isFinishing());
    }
}
