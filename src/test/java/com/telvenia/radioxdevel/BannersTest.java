/*
 * Starts the stub station server and the app, then reads the same banners feed the app uses.
 * Banners are told apart by the colour of the top-left pixel of each image, so what the banner
 * ImageView shows can be matched to a feed entry. It then follows the rotation with wall-clock
 * waits, and checks that each tap starts an activity whose data is that banner's link. Native
 * graphics mode is set so decoded bitmaps carry real pixel values.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;
import static org.junit.Assert.*;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.telvenia.radiocafe.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The channel's banners show in turn, each for its timer, and a tap opens the banner on screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BannersTest extends AppTest {

    @Test
    public void bannersRotateAndOpenTheirLink() throws Exception {
        server = startServer();
        MainActivity main = launchMain();
        JSONArray items = new JSONObject(get(RadioTelveniaApplication.getRadioResult().getBannersUrl())).getJSONArray("items");
        JSONObject first = items.getJSONObject(0);
        JSONObject second = items.getJSONObject(1);
        int firstColor = color(first.getString("image_url"));
        int secondColor = color(second.getString("image_url"));
        // Everything below depends on the first two images differing at pixel (0,0); if they
        // matched there, shows() could not tell them apart.
        assertNotEquals(firstColor, secondColor);
        ImageView banner = main.findViewById(R.id.banner_imageview);

        assertTrue(waitUntil(() -> shows(banner, firstColor), 10000));
        assertEquals(View.VISIBLE, banner.getVisibility());
        // While banners show, the ad view is expected to be hidden.
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        assertOpens(banner, first.getString("link"));

        // the next banner follows, a tap opens its link; it stays for its own timer (seconds) before the first returns
        assertTrue(waitUntil(() -> shows(banner, secondColor), first.getInt("timer") * 1000L + 5000));
        // Taken as soon as the second banner is seen, so shownFor runs from its appearance to the
        // first banner's return.
        long shownAt = System.currentTimeMillis();
        assertOpens(banner, second.getString("link"));
        long timer = second.getInt("timer") * 1000L;
        assertTrue(waitUntil(() -> shows(banner, firstColor), timer + 5000));
        long shownFor = System.currentTimeMillis() - shownAt;
        // The window is one second short to 1.5 s over the timer: a timer of 3 s would need
        // shownFor between 2000 and 4500 ms.
        assertTrue("second banner shown for " + shownFor + " ms", shownFor > timer - 1000 && shownFor < timer + 1500);
    }

    private static boolean shows(ImageView banner, int color) {
        // A null or non-bitmap drawable, such as a placeholder, never counts as a match.
        Drawable shown = banner.getDrawable();
        return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getPixel(0, 0) == color;
    }

    private static int color(String imageUrl) throws Exception {
        // The image is fetched and decoded here in the test, so the expected colour comes from the
        // served file itself.
        byte[] png = getBytes(imageUrl);
        return BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(0, 0);
    }

    private static void assertOpens(View view, String url) {
        // Draining queued intents first makes the nextStartedActivity after the click return the
        // intent this click started, not an earlier one.
        while (nextStartedActivity() != null) {
            // drop earlier intents
        }
        view.performClick();
        assertEquals(url, nextStartedActivity().getDataString());
    }
}
