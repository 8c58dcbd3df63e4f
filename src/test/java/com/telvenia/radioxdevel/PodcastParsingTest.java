/*
 * Checks that Podcast.parsePodcastMap turns a feed's "items" object into a map from category name
 * to episode list, with categories in sorted order. It also checks that JSON nulls and missing
 * keys come out as empty strings and empty video lists rather than nulls.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.*;

import com.telvenia.radioxdevel.model.Podcast;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/** The items map of the podcast, video-podcast and JSON feeds, with odd entries. */
@RunWith(RobolectricTestRunner.class)
public class PodcastParsingTest {

    @Test
    public void itemsMapWithNullsAndVideos() throws JSONException {
        // "Zeta" holds one video episode whose description and link are JSON null and whose second
        // video alone has a title. "Alpha" holds an audio episode with a null type and no
        // description, link or videos keys.
        TreeMap<String, ArrayList<Podcast>> map = Podcast.parsePodcastMap(new JSONObject("{\"items\":{"
                + "\"Zeta\":[{\"title\":\"Clip\",\"media\":\"m.mp4\",\"type\":\"video/mp4\",\"description\":null,\"link\":null,"
                + "\"videos\":[{\"image\":\"a.png\",\"url\":\"a.mp4\"},{\"image\":\"b.png\",\"url\":\"b.mp4\",\"title\":\"B\"}]}],"
                + "\"Alpha\":[{\"title\":\"Ep\",\"media\":\"e.mp3\",\"type\":null}]}}"));
        // The map is a TreeMap, so its keys iterate in natural string order: "Alpha" comes first
        // even though the JSON lists "Zeta" first.
        assertEquals(List.of("Alpha", "Zeta"), new ArrayList<>(map.keySet()));

        // Each field this episode lacks or has as null must read as empty, so the screens' string
        // and list calls cannot hit a null.
        Podcast episode = map.get("Alpha").get(0);
        assertEquals("", episode.type);            // the details screen tests type.contains("video")
        assertEquals("", episode.description);     // and description.equals("")
        assertTrue(episode.getVideos().isEmpty()); // the list adapter tests getVideos().isEmpty()

        Podcast clip = map.get("Zeta").get(0);
        assertTrue(clip.type.contains("video"));
        assertEquals("", clip.link);
        assertEquals(2, clip.getVideos().size());
        // The first video has no "title" key, so its title comes out as "".
        assertEquals("", clip.getVideos().get(0).title);
        assertEquals("b.mp4", clip.getVideos().get(1).url);
    }
}
