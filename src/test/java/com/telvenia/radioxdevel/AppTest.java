package com.telvenia.radioxdevel;

import com.un4seen.bass.BASS;

import org.junit.After;

import stubs.station.StationServer;

/** Base of the tests that run the app: after each, the station server it started stops and BASS is freed. */
public abstract class AppTest {
    protected StationServer server;

    @After
    public void stopServerAndBass() {
        if (server != null) {
            server.stop();
        }
        // BASS is freed after every test, whether or not the app initialised it.
        BASS.BASS_Free();
    }
}
