// Stand-in for the station server's song database (song-info lookup, cover search, metadata
// provider): the songs come from stubs/data/catalogue.json.
package stubs.station;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The song catalogue and the replies built from it: the song-info shape (Song.fromJson) and the
 * metadata-provider shape (Song.fromJsonVariant(json, true)).
 */
final class SongCatalogue {

    /** One catalogue entry; raw holds every key of the data file. */
    static final class Entry {
        final String id;
        final String artist;
        final String title;
        final JsonObject raw;

        Entry(JsonObject raw) {
            this.raw = raw;
            this.id = StationData.str(raw, "id");
            this.artist = StationData.str(raw, "artist");
            this.title = StationData.str(raw, "title");
        }

        String streamTitle() {
            return artist + " - " + title;
        }
    }

    private final List<Entry> songs = new ArrayList<>();
    private final Map<String, Entry> byId = new LinkedHashMap<>();
    private final JsonObject urls;

    SongCatalogue(StationData data) throws IOException {
        JsonObject json = data.json("catalogue.json");
        for (JsonElement e : json.getAsJsonArray("songs")) {
            Entry entry = new Entry(e.getAsJsonObject());
            songs.add(entry);
            byId.put(entry.id, entry);
        }
        urls = json.getAsJsonObject("urls");
    }

    List<Entry> all() {
        return Collections.unmodifiableList(songs);
    }

    Entry byId(String id) {
        return byId.get(id);
    }

    /** Case, spacing and surrounding blanks are ignored. */
    static String normalize(String s) {
        return s == null ? "" : s.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    private static String letters(String s) {
        return normalize(s).replaceAll("[^\\p{L}\\p{N}]", "");
    }

    /** The song with exactly this artist and title (see normalize), or null. */
    Entry find(String artist, String title) {
        String a = normalize(artist);
        String t = normalize(title);
        for (Entry e : songs) {
            if (normalize(e.artist).equals(a) && normalize(e.title).equals(t)) {
                return e;
            }
        }
        return null;
    }

    /**
     * A looser lookup for the cover search: letters and digits only, the title must match and the
     * artists must contain one another; else the first song whose title contains the asked title.
     */
    Entry search(String artist, String title) {
        Entry exact = find(artist, title);
        if (exact != null) {
            return exact;
        }
        String a = letters(artist);
        String t = letters(title);
        if (t.isEmpty()) {
            return null;
        }
        for (Entry e : songs) {
            String ea = letters(e.artist);
            if (letters(e.title).equals(t) && (a.isEmpty() || ea.contains(a) || a.contains(ea))) {
                return e;
            }
        }
        for (Entry e : songs) {
            if (letters(e.title).contains(t)) {
                return e;
            }
        }
        return null;
    }

    /** One of the catalogue's URL patterns (cover, artistPhoto, trackView, preview) for a song. */
    String url(String kind, Entry e, String base) {
        return StationData.str(urls, kind).replace("{{base}}", base).replace("{id}", e.id);
    }

    /**
     * The song-info reply. request echoes what was asked; an unknown song gives success false
     * with an empty song object, which the app reads as a song without details.
     */
    JsonObject songInfo(String askedArtist, String askedTitle, Entry e, String base) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", e != null);
        JsonObject request = new JsonObject();
        request.addProperty("artist", askedArtist);
        request.addProperty("title", askedTitle);
        reply.add("request", request);
        JsonObject song = new JsonObject();
        if (e != null) {
            song.addProperty("album", StationData.str(e.raw, "album"));
            song.addProperty("coverurl", url("cover", e, base));
            song.addProperty("trackviewurl", url("trackView", e, base));
            song.addProperty("previewurl", url("preview", e, base));
            reply.add("song", song);
            reply.addProperty("label", StationData.str(e.raw, "label"));
            reply.addProperty("radiodate", StationData.str(e.raw, "radiodate"));
            reply.addProperty("artistphotourl", url("artistPhoto", e, base));
            String position = StationData.str(e.raw, "chartPosition");
            if (!position.isEmpty()) {
                JsonObject weekly = new JsonObject();
                weekly.addProperty("curposition", position);
                JsonObject earone = new JsonObject();
                earone.add("weekly", weekly);
                JsonObject charts = new JsonObject();
                charts.add("earone", earone);
                reply.add("charts", charts);
            }
        } else {
            reply.add("song", song);
            reply.addProperty("message", "song not found");
        }
        return reply;
    }

    /** The metadata-provider reply for the song on air. */
    JsonObject nowPlaying(Entry e, String base) {
        JsonObject result = new JsonObject();
        result.addProperty("artist", e.artist);
        result.addProperty("title", e.title);
        result.addProperty("artworkLarge", url("cover", e, base));
        result.addProperty("artworkSmall", url("artistPhoto", e, base));
        result.addProperty("album", StationData.str(e.raw, "album"));
        result.addProperty("label", StationData.str(e.raw, "label"));
        result.addProperty("movimenti", StationData.str(e.raw, "movimenti"));
        result.addProperty("interpreti", StationData.str(e.raw, "interpreti"));
        result.addProperty("radiodate", StationData.str(e.raw, "radiodate"));
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.add("result", result);
        return reply;
    }
}
