package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerNotificationTest {
    private StationServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
        BASS.BASS_Free();
    }

    @Test
    public void notification() throws Exception {
        server = startServer();
        MainActivity main = launchMain();
        Context app = RuntimeEnvironment.getApplication();
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null, 5000);
        Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        System.out.println("SVC " + svc);
        Robolectric.buildService(PlayFragment.PlayService.class, svc).create().startCommand(0, 1);
        waitUntil(() -> BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING && PlayFragment.currentSong != null, 15000);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(429);
        System.out.println("N " + n + " " + n.extras);
        for (Notification.Action a : n.actions) System.out.println("A " + a.title + " " + shadowOf(a.actionIntent).getSavedIntent());
        System.out.println("song " + PlayFragment.currentSong.artist + " / " + PlayFragment.currentSong.title);
    }
}
