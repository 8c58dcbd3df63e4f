/*
 * Checks the Song parsers on hand-written JSON replies: parseSongs for the last-songs list,
 * parseCharts for the chart map, and fromJson and fromJsonVariant for one song's details. Each
 * test builds a JSON string, parses it and compares the resulting fields. Most checks join several
 * fields with '|' into one string, so a single assertEquals shows every field that differs. No
 * state is shared between the tests.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.*;

import com.telvenia.radioxdevel.model.Song;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

/** The song rules favorites, charts and last songs rest on: last songs, charts and song-info replies. */
@RunWith(RobolectricTestRunner.class)
public class SongParsingTest {

    @Test
    public void lastSongsSplitArtistAndTitleDropUnknownOrUnsplitAndKeepFiveResults() throws JSONException {
        // The 'items' entries carry only a combined title. The expected list shows the rules: the
        // split is at the first ' - ' (so 'Slow Pour - Live' stays whole as the title), &amp; is
        // decoded, the double space is collapsed and the trailing space is trimmed. An 'Unknown'
        // artist and a title without ' - ' are both dropped. The empty 'result' array does not
        // stop 'items' from being read.
        List<Song> items = Song.parseSongs(new JSONObject("{\"items\":[{\"title\":\"Salt &amp; Pepper  Club - Slow Pour - Live \"},"
                + "{\"title\":\"Unknown - Station jingle\"},{\"title\":\"Radio Cafe\"},{\"title\":\"Luna Park - Neon Tides\"}],\"result\":[]}"));
        assertEquals(Arrays.asList("Salt & Pepper Club|Slow Pour - Live", "Luna Park|Neon Tides"), names(items));
        // success is a reference type here: item-built songs leave it null rather than false.
        assertNull("a bare title gives a song without lookup, which does not open", items.get(0).success);

        // The first result has an empty earoneSongId. The loop then adds six songs with ids 1 to
        // 6, each with its own artworkLarge URL.
        StringBuilder results = new StringBuilder("{\"success\":true,\"result\":[{\"earoneSongId\":\"\",\"artist\":\"No\",\"title\":\"Id\"}");
        for (int i = 1; i <= 6; i++) {
            results.append(",{\"earoneSongId\":\"").append(i).append("\",\"artist\":\"A").append(i)
                    .append("\",\"title\":\"T").append(i).append("\",\"artworkLarge\":\"http://c/").append(i).append(".png\"}");
        }
        List<Song> songs = Song.parseSongs(new JSONObject(results + "]}"));
        // Only A1 to A5 come back: the id-less 'No|Id' entry is dropped and the sixth song is cut
        // by the limit of five.
        assertEquals(Arrays.asList("A1|T1", "A2|T2", "A3|T3", "A4|T4", "A5|T5"), names(songs));
        // artworkLarge becomes coverUrl.
        assertEquals("http://c/1.png", songs.get(0).coverUrl);
        assertTrue(songs.get(0).success);
        // A reply with neither key gives an empty list, not null or an exception.
        assertTrue(Song.parseSongs(new JSONObject("{}")).isEmpty());
    }

    @Test
    public void chartsAreSortedByNameUnderChartsOrResult() throws JSONException {
        // 'Beta' is an empty array and 'note' is a plain string. The expected key set shows that
        // empty arrays still count as charts, while non-array values are left out.
        String chart = "{\"Top\":[{\"artist\":\"A\",\"title\":\"T\",\"position\":\"1\",\"media\":\"http://m/1.mp3\"},"
                + "{\"artist\":\"B\",\"title\":\"U\",\"position\":\"2\",\"media\":null}],\"Beta\":[],\"note\":\"x\"}";
        // The same chart object must parse identically under either top-level key.
        for (String key : new String[] {"charts", "result"}) {
            TreeMap<String, ArrayList<Song>> charts = Song.parseCharts(new JSONObject("{\"" + key + "\":" + chart + "}"));
            // The TreeMap keeps chart names sorted, so Beta precedes Top whatever the JSON order.
            assertEquals(Arrays.asList("Beta", "Top"), new ArrayList<>(charts.keySet()));
            Song first = charts.get("Top").get(0);
            assertEquals("A|T|1|http://m/1.mp3", first.artist + "|" + first.title + "|" + first.position + "|" + first.media);
            assertEquals("a null preview is no preview: the song opens its details", "", charts.get("Top").get(1).media);
        }
        // A missing artist makes parseCharts throw JSONException rather than skip the entry.
        try {
            Song.parseCharts(new JSONObject("{\"charts\":{\"Top\":[{\"title\":\"no artist\"}]}}"));
            fail("an entry without artist");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void songInfoOfKnownAndUnknownSongsAndOfTheMetadataProvider() throws JSONException {
        // The fields come from three places: artist and title from 'request', album from 'song',
        // and label and radiodate from the top level. coverurl is empty, so the artist photo is
        // expected instead.
        Song known = Song.fromJson(new JSONObject("{\"success\":true,\"request\":{\"artist\":\"Luna Park\",\"title\":\"Neon Tides\"},"
                + "\"song\":{\"album\":\"Harbour Lights\",\"coverurl\":\"\"},\"label\":\"L\",\"radiodate\":\"2024-03-01\","
                + "\"artistphotourl\":\"http://p/a.png\",\"charts\":{\"earone\":{}}}"));
        assertEquals("Luna Park|Neon Tides|Harbour Lights|L|2024-03-01", known.artist + "|" + known.title + "|" + known.album
                + "|" + known.label + "|" + known.radioDate);
        assertEquals("no cover: the artist photo", "http://p/a.png", known.coverUrl);
        // charts.earone is present but empty, which leaves curPosition null.
        assertNull(known.curPosition);
        assertTrue(known.success);

        Song unknown = Song.fromJson(new JSONObject("{\"success\":false,\"request\":{\"artist\":\"Nobody\",\"title\":\"Nothing\"},"
                + "\"song\":{},\"message\":\"song not found\"}"));
        // The artist and title still come from the request. coverUrl and album must be empty
        // strings; a null would show as 'null' in the joined string.
        assertEquals("Nobody|Nothing||", unknown.artist + "|" + unknown.title + "|" + unknown.coverUrl + "|" + unknown.album);
        assertFalse("an unknown song is not shared nor opened", unknown.success);

        // Everything is read from 'result'. The keys movimenti and interpreti map to movements and
        // performers.
        Song provided = Song.fromJsonVariant(new JSONObject("{\"success\":true,\"result\":{\"artist\":\"Delta Nine\",\"title\":\"Blue Hour\","
                + "\"artworkLarge\":\"http://c/8.png\",\"movimenti\":\"I. Allegro\",\"interpreti\":\"Quartet\"}}"), true);
        assertEquals("Delta Nine|Blue Hour|http://c/8.png|I. Allegro|Quartet|true", provided.artist + "|" + provided.title + "|"
                + provided.coverUrl + "|" + provided.movements + "|" + provided.performers + "|" + provided.success);
    }

    /**
     * Reduces songs to 'artist|title' strings so whole lists compare in one assertEquals.
     */
    private static List<String> names(List<Song> songs) {
        List<String> names = new ArrayList<>();
        for (Song s : songs) {
            names.add(s.artist + "|" + s.title);
        }
        return names;
    }
}
