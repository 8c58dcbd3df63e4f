package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radiocafe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.station.StationServer;

/**
 * The start: runs the app under Robolectric against the station server stand-in, prints what the
 * main screen shows and writes target/screenshot.png. With -Dstart.seconds=N it keeps running (the
 * app autoplays its first live channel) for N seconds and prints each change of the now-playing text. Asserts nothing; not part of the tests.
 * Run: mvn -q test -Dtest=StartApp [-Dstart.seconds=60]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // This class does not extend AppTest, so the server is stopped by hand at the end.
        StationServer server = startServer();
        System.out.println("station server: " + server.baseUrl());
        MainActivity main = launchMain();

        System.out.println("toolbar title: " + text(main, R.id.main_textview_title));
        TabLayout tabs = main.findViewById(R.id.tbl);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("tab " + i + ": " + tabs.getTabAt(i).getText() + (tabs.getSelectedTabPosition() == i ? " (selected)" : ""));
        }
        View play = playFragment(main).getView();
        System.out.println("play screen: " + text(play, R.id.play_artist_text_view) + " / " + text(play, R.id.play_title_text_view));

        View root = main.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a width or height of zero, so a root that was never laid out
        // gives a 1 x 1 image.
        Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The target directory must already exist, as it does after a Maven build.
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());

        // With the property absent, seconds is 0 and the watch loop is skipped.
        long seconds = Long.getLong("start.seconds", 0L);
        if (seconds > 0) {
            // Starts empty so the first now-playing text is always printed.
            String last = "";
            long end = System.currentTimeMillis() + seconds * 1000;
            while (System.currentTimeMillis() < end) {
                // Idling lets the app process its pending work and update the views between the
                // 500 ms polls.
                idle(500);
                String now = text(play, R.id.play_artist_text_view) + " - " + text(play, R.id.play_title_text_view);
                if (!now.equals(last)) {
                    System.out.println("now playing: " + now);
                    last = now;
                }
            }
        }
        server.stop();
    }
}
