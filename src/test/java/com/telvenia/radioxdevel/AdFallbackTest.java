/*
 * Copies the station server's data to a temporary folder and edits the copy: it sets an ad unit id
 * in config-429.json and empties the banner feed. A system property points the server at the copy
 * before it starts. The test then launches the app and waits for the ad load result, and tearDown
 * undoes the server, the property and the audio library.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;
import static org.junit.Assert.*;

import android.view.View;

import com.telvenia.radiocafe.R;
import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import stubs.station.StationServer;

/**
 * The ad path without banners: a copy of the served data whose channel has an ad unit and an empty banner
 * feed; the app falls back to the ad view, whose failed load (the only answer on this host) hides it.
 */
@RunWith(RobolectricTestRunner.class)
public class AdFallbackTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StationServer server;

    @After
    public void tearDown() {
        server.stop();
        // Undoes the property set in the test, so it does not outlive this test.
        System.clearProperty("stubs.station.data");
        BASS.BASS_Free();
    }

    @Test
    public void noBannersRunTheAdPathAndItsFailureHidesTheAdView() throws Exception {
        Path data = folder.getRoot().toPath();
        Path served = Paths.get("stubs/data");
        try (Stream<Path> files = Files.walk(served)) {
            // Files.walk lists each directory before its entries, so createDirectories runs before
            // any file is copied into it; the first entry is the root itself, which resolves to
            // the folder.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = data.resolve(served.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target);
                }
            }
        }
        Path config = data.resolve("config-429.json");
        String json = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);
        // Relies on the config holding the ad unit key with an empty value in exactly this
        // spacing.
        Files.write(config, json.replace("\"GoogleAdUnitId\": \"\"", "\"GoogleAdUnitId\": \"ca-app-pub-0000000000000000/0000000000\"")
                .getBytes(StandardCharsets.UTF_8));
        Files.write(data.resolve("feeds/banners.json"), "{\"items\": []}".getBytes(StandardCharsets.UTF_8));
        System.setProperty("stubs.station.data", data.toString());

        server = startServer();
        MainActivity main = launchMain();
        // adLoaded stays null until the ad load reports, so the wait ends on the first answer,
        // true or false.
        assertTrue(waitUntil(() -> main.adLoaded != null, 10000));
        assertFalse(main.adLoaded);
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.banner_imageview).getVisibility());
    }
}
