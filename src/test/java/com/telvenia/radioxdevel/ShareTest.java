/*
 * Runs the app with autoplay off and presses each share button in turn, reading the text handed to
 * the share chooser. With nothing on air it shares the station page. Once playback has looked up a
 * song, it shares a short link, which the stub server must redirect (302) to a song share page
 * built from the song's artist, title and cover. After switching to the video channel, the video
 * share button shares the video page; after an episode is opened through PodcastDetailsFragment,
 * the podcast share button shares the episode page.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.fragments.PodcastDetailsFragment;
import com.telvenia.radioxdevel.model.Podcast;
import com.telvenia.radioxdevel.model.Song;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/** The share buttons hand the share chooser a short link of the song on air, the station link, the episode link. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends AppTest {

    @Test
    public void shareButtonsShareShortSongLinkStationLinkVideoLinkAndEpisodeLink() throws Exception {
        server = startServer();
        Application app = RuntimeEnvironment.getApplication();
        // With autoplay off, nothing is on air at launch, so the first share must fall back to the
        // station link.
        setAutoplay(false);
        MainActivity main = launchMain();
        View play = playFragment(main).getView();
        String base = server.baseUrl();
        String listening = main.getString(R.string.share_msg_1);

        // nothing on air yet: the station link
        play.findViewById(R.id.play_share_button).performClick();
        assertEquals(listening + " Radio Cafe\n" + base + "/pages/share.html", sharedText());

        play.findViewById(R.id.play_play_pause_button).performClick();
        // Waits for the song lookup to report success, since only then does the share button give
        // a song link.
        assertTrue("song looked up", waitUntil(() -> PlayFragment.currentSong != null
                && Boolean.TRUE.equals(PlayFragment.currentSong.success), 20000));
        Song song = PlayFragment.currentSong;
        play.findViewById(R.id.play_share_button).performClick();
        String link = sharedText();
        // The short link is the server base, then "/s/", then one or more word characters; quote()
        // keeps the dots and colon in the base literal.
        assertTrue(link, link.matches(java.util.regex.Pattern.quote(base) + "/s/\\w+"));
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        // Redirects are not followed, so the 302 status and its Location header can be read
        // directly.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        // Artist, title and cover go into the query string URL-encoded as UTF-8, in that order,
        // after station=429.
        assertEquals("the short link leads to the song's share page", base + "/share/song?station=429&artist="
                + URLEncoder.encode(song.artist, "UTF-8") + "&title=" + URLEncoder.encode(song.title, "UTF-8")
                + "&cover=" + URLEncoder.encode(song.coverUrl, "UTF-8"), c.getHeaderField("Location"));

        play.findViewById(R.id.play_channels_cardview).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        idle(300);
        play.findViewById(R.id.play_video_share_button).performClick();
        assertEquals(main.getString(R.string.share_msg_4) + " Cafe TV\n" + base + "/pages/share-video.html", sharedText());

        // The episode list is fetched from the stub server and parsed with the same parser the app
        // uses, so the details fragment receives real feed entries.
        ArrayList<Podcast> episodes = Podcast.parsePodcastMap(new JSONObject(get(base + "/feeds/podcasts.json"))).get("Interviews");
        // Shows the first "Interviews" episode's details directly, without going through the menu.
        main.showFragment(PodcastDetailsFragment.newInstance(episodes, 0));
        idle(300);
        main.findViewById(R.id.podcast_details_cover_imageview).performClick();
        // Tapping the cover switches PlayFragment into podcast mode; the share button is pressed
        // only after that and after its view exists.
        assertTrue(waitUntil(() -> PlayFragment.isPodcast() && playFragment(main).getView() != null, 5000));
        playFragment(main).getView().findViewById(R.id.podcast_share_button).performClick();
        assertEquals(listening + " Luna Park on Neon Tides " + main.getString(R.string.share_msg_3) + " Radio Cafe\n"
                + base + "/pages/podcast.html?episode=interview-1", sharedText());
    }

    /** The text of the share chooser the app opens. */
    private static String sharedText() {
        // Waits up to 5 s for the app to queue an activity start, then takes that intent.
        assertTrue("share chooser", waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000));
        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT, and the shared text sits
        // in that inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
