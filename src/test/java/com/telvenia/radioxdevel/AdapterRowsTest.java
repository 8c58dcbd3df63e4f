package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.adapters.ChartAdapter;
import com.telvenia.radioxdevel.adapters.FrequencyAdapter;
import com.telvenia.radioxdevel.adapters.NewsAdapter;
import com.telvenia.radioxdevel.adapters.PlanningAdapter;
import com.telvenia.radioxdevel.adapters.PodcastAdapter;
import com.telvenia.radioxdevel.adapters.PodcastCategoryAdapter;
import com.telvenia.radioxdevel.adapters.SongAdapter;
import com.telvenia.radioxdevel.adapters.VideoAdapter;
import com.telvenia.radioxdevel.model.NewsItem;
import com.telvenia.radioxdevel.model.Planning;
import com.telvenia.radioxdevel.model.Podcast;
import com.telvenia.radioxdevel.model.RadioFrequency;
import com.telvenia.radioxdevel.model.Song;
import com.telvenia.radioxdevel.model.VideoPodcast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The list rows of podcasts and videos, news, the schedule, charts, last songs and frequencies,
 * bound as their lists bind them: a list given new items shows them,
 * and a row bound again to another item shows that item's own fields. In a class of its own
 * because the app keeps its state in static fields, so a test class starts it only once.
 */
@RunWith(RobolectricTestRunner.class)
public class AdapterRowsTest extends AppTest {

    @Test
    public void listsShowNewItemsAndReboundRowsTheirOwn() {
        // The splash loads its config from this server before the lists can be built; AppTest
        // stops it after the test.
        server = startServer();
        MainActivity main = launchMain();
        // The rows are created under this parent, which is never attached to a window.
        FrameLayout parent = new FrameLayout(main);

        // A refreshed podcast list; a podcast and a category without pictures; a video row
        // that showed one without title
        Podcast recap = Podcast.Builder.of("Monday recap", "").setThumbnail("").build();
        Podcast bare = Podcast.Builder.of("No pictures", "").build();
        // The adapter starts with one podcast and is given two. A count of 2, not 3, shows the
        // list is replaced rather than appended to.
        PodcastAdapter podcasts = new PodcastAdapter(new ArrayList<>(List.of(recap)), main);
        podcasts.updateItems(new ArrayList<>(List.of(recap, bare)));
        assertEquals(2, podcasts.getItemCount());
        assertEquals("No pictures", text(bound(podcasts, parent, 1), R.id.podcast_title_textview));
        TreeMap<String, ArrayList<Podcast>> categories = new TreeMap<>();
        categories.put("Interviews", new ArrayList<>(List.of(bare)));
        assertEquals("Interviews", text(bound(new PodcastCategoryAdapter(categories, main), parent, 0), R.id.podcast_category_title_textview));
        String clip = server.baseUrl() + "/media/video/clip-1.mp4";
        // One holder is bound first to the untitled video and then to the titled one, so the title
        // layout the first binding hid must be shown again.
        View video = bound(new VideoAdapter(new ArrayList<>(List.of(new VideoPodcast("", clip, ""),
                new VideoPodcast("", clip, "Live session"))), main), parent, 0, 1);
        assertEquals(View.VISIBLE, video.findViewById(R.id.news_item_title_layout).getVisibility());
        assertEquals("Live session", text(video, R.id.news_title_textview));

        // Refreshed articles; a row that showed one without date and title
        NewsItem untitled = new NewsItem("", null, null, "Music", null, "", null);
        NewsItem tour = new NewsItem("Luna Park announce a summer tour", null, null, "Music", null,
                "Mon, 06 May 2024 08:30:00 +0200", null);
        NewsAdapter news = new NewsAdapter(new ArrayList<>(List.of(untitled)), main);
        news.updateItems(new ArrayList<>(List.of(untitled, tour)));
        assertEquals(2, news.getItemCount());
        // The same holder goes from the untitled article to the dated, titled one, so both fields
        // must come back visible.
        View article = bound(news, parent, 0, 1);
        assertEquals(View.VISIBLE, article.findViewById(R.id.news_pub_date_textview).getVisibility());
        assertEquals(View.VISIBLE, article.findViewById(R.id.news_title_textview).getVisibility());
        assertEquals(tour.title, text(article, R.id.news_title_textview));

        // A day's programmes updated with another day's
        Planning morning = new Planning("Morning Roast", "07:00:00", "09:00:00", "", "", "", "");
        PlanningAdapter schedule = new PlanningAdapter(new ArrayList<>(List.of(morning)), main, "mon");
        schedule.updateItems(new ArrayList<>(List.of(morning, new Planning("Night Lines", "22:00:00", "23:59:00", "", "", "", ""))), "tue");
        // Runs the main looper so that any work the update posts is done before the count is read.
        idle(100);
        assertEquals(2, schedule.getItemCount());
        assertEquals("Night Lines", text(bound(schedule, parent, 1), R.id.planning_title_textview));

        // A chart row that showed a song with album, then one without image or album
        ChartAdapter chart = new ChartAdapter(new ArrayList<>(List.of(
                Song.SongBuilder.of("Mara Celeste", "Silver Balcony").setAlbum("Piazza").setImage("").build(),
                Song.SongBuilder.of("Nico Ferri", "Last Tram Home").setImage("").build())), main);
        // The row first shows an album, then a song without one, so the label must be emptied
        // rather than left over.
        View chartRow = bound(chart, parent, 0, 1);
        assertEquals("Last Tram Home", text(chartRow, R.id.song_title));
        // An empty string, not null: the label view exists and was cleared.
        assertEquals("", text(chartRow, R.id.label_name));

        // Replaced last songs; a row bound again before its cover search answered keeps
        // its own song (and no album) when the first answer comes late
        Song neon = Song.SongBuilder.of("Luna Park", "Neon Tides").setAlbum("Harbour Lights").build();
        SongAdapter songs = new SongAdapter(new ArrayList<>(List.of(neon)), main, true);
        songs.replaceSongs(new ArrayList<>(List.of(neon, Song.SongBuilder.of("Salt & Pepper Club", "Slow Pour").build())));
        assertEquals(2, songs.getItemCount());
        // A single holder is used for both songs, so the answer to the first song's cover search
        // arrives at a row already showing the second.
        SongAdapter.SongHolder holder = songs.createViewHolder(parent, 0);
        List<String> atAnswers = new ArrayList<>(); // the row's song as each cover search finishes
        RequestQueue.RequestFinishedListener<Object> onAnswer = request -> {
            // Each cover search answer records what the row shows at that moment.
            if (request.getUrl().contains("/api/search")) atAnswers.add(holder.toString());
        };
        RadioTelveniaApplication.getRequestQueue().addRequestFinishedListener(onAnswer);
        // Both bindings happen before the looper runs, so neither search has been answered yet.
        songs.bindViewHolder(holder, 0);
        songs.bindViewHolder(holder, 1);
        assertEquals("", text(((RecyclerView.ViewHolder) holder).itemView, R.id.label_name));
        // Waits up to 10 s for both answers, the late first one included.
        assertTrue(waitUntil(() -> atAnswers.size() == 2, 10000));
        // Removed so the shared request queue no longer calls back into this test.
        RadioTelveniaApplication.getRequestQueue().removeRequestFinishedListener(onAnswer);
        for (String shown : atAnswers) {
            // Every answer, including the one for Neon Tides, must find the row still on Slow
            // Pour. The recorded text is the failure message.
            assertTrue(shown, shown.endsWith("'Slow Pour'"));
        }

        // Frequencies replaced by a refreshed feed
        RadioFrequency city = new RadioFrequency("City", "101.5 FM");
        FrequencyAdapter frequencies = new FrequencyAdapter(new ArrayList<>(List.of(city)), main);
        frequencies.replaceItems(new ArrayList<>(List.of(city, new RadioFrequency("Coast", "94.2 FM"))));
        assertEquals(2, frequencies.getItemCount());
        assertEquals("Coast", text(bound(frequencies, parent, 1), R.id.frequence_desc_textview));
    }

    /** The row of a holder that the adapter created and then bound to each position in turn. */
    private static <VH extends RecyclerView.ViewHolder> View bound(RecyclerView.Adapter<VH> adapter, ViewGroup parent, int... positions) {
        // Every adapter here is asked for view type 0.
        VH holder = adapter.createViewHolder(parent, 0);
        for (int position : positions) {
            adapter.bindViewHolder(holder, position);
        }
        return holder.itemView;
    }
}
