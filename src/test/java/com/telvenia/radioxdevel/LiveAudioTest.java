package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;
import static org.robolectric.Shadows.shadowOf;

import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.un4seen.bass.BASS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class LiveAudioTest {
    @Test
    public void probe() {
        StationServer server = startServer();
        MainActivity main = launchMain();
        for (int i = 0; i < 20; i++) {
            idle(500);
            System.out.println("PROBE active=" + BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle()) + " svc=" + shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        }
        server.stop();
    }
}
