/*
 * Plays the VideoLive channel end to end. The test picks it in the channel dialog, checks the
 * VideoView's URL and fetches that URL from the station server. It waits for the programme title
 * to match one that planning.json has on air, then opens full screen and checks that
 * PlayVideoActivity gets the same URL and plays once prepared. programmesOnAir reads the planning
 * file directly, so the expected titles do not go through the app.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.telvenia.radiocafe.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;


/** The VideoLive channel plays its stream in the play screen and full screen, with the programme on air. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest extends AppTest {

    @Test
    public void videoChannelPlaysWithProgrammeAndFullscreen() throws Exception {
        server = startServer();
        MainActivity main = launchMain();
        View play = playFragment(main).getView();
        assertTrue("wasKey", waitUntil(() -> !RadioTelveniaApplication.wasKey.isEmpty(), 10000));

        play.findViewById(R.id.play_channels_cardview).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 2, 2); // Radio Cafe, Cafe Lounge, Cafe TV
        idle(300);

        ViewGroup holder = play.findViewById(R.id.play_video_view);
        assertEquals(View.VISIBLE, play.findViewById(R.id.play_video_layout).getVisibility());
        assertEquals("Cafe TV", ((TextView) main.findViewById(R.id.main_textview_title)).getText().toString());
        // The VideoView must be the holder's first child; the cast fails otherwise.
        VideoView video = (VideoView) holder.getChildAt(0);
        String url = shadowOf(video).getVideoURIString();
        // Only a prefix is checked, so anything may follow tv.m3u8.
        assertTrue(url, url.startsWith(server.baseUrl() + "/video/tv.m3u8"));
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        assertEquals("the station accepts the stream URL", 200, conn.getResponseCode());
        conn.disconnect();

        // Computed once, before the wait. It covers this minute and the next, so a minute turning
        // over during the wait still matches.
        Set<String> onAir = programmesOnAir();
        TextView title = play.findViewById(R.id.play_video_title);
        assertTrue("programme title " + title.getText() + " in " + onAir,
                waitUntil(() -> onAir.contains(title.getText().toString()), 10000));

        play.findViewById(R.id.play_video_fullscreen_button).performClick();
        // The fullscreen click may start the activity after a delay, hence polling
        // peekNextStartedActivity.
        assertTrue(waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 3000));
        Intent intent = nextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("VideoLive"));
        // Robolectric does not launch the activity itself, so it is started from the captured
        // intent.
        start(PlayVideoActivity.class, intent);
        assertEquals(url, shadowOf(PlayVideoActivity.mVideoView).getVideoURIString());
        // The shadow VideoView never prepares on its own, so the activity's listener is called
        // directly, with a null player.
        shadowOf(PlayVideoActivity.mVideoView).getOnPreparedListener().onPrepared(null);
        assertTrue("full screen video plays once prepared", PlayVideoActivity.mVideoView.isPlaying());
    }

    /** Titles of today's programmes in stubs/data/feeds/planning.json that span this minute (or the next one). */
    private static Set<String> programmesOnAir() throws Exception {
        // The path is relative to the working directory the tests run in.
        JSONObject days = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/feeds/planning.json")), "UTF-8"))
                .getJSONObject("days");
        // Days are keyed by the lowercase short English weekday, e.g. 'mon' on a Monday.
        // Locale.ENGLISH keeps this independent of the host locale.
        JSONArray today = days.getJSONArray(LocalDate.now().getDayOfWeek().getDisplayName(java.time.format.TextStyle.SHORT, Locale.ENGLISH).toLowerCase());
        Set<String> titles = new HashSet<>();
        DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
        for (String now : new String[] {LocalTime.now().format(hhmm), LocalTime.now().plusMinutes(1).format(hhmm)}) {
            for (int i = 0; i < today.length(); i++) {
                JSONObject p = today.getJSONObject(i);
                // HH:mm strings compare in time order as plain text. Both ends are inclusive, so
                // at 10:00 both 09:00–10:00 and 10:00–11:00 count. An entry whose hour_end is
                // earlier than its hour_start matches no time.
                if (now.compareTo(p.getString("hour_start")) >= 0 && now.compareTo(p.getString("hour_end")) <= 0) {
                    titles.add(p.getString("title"));
                }
            }
        }
        return titles;
    }
}
