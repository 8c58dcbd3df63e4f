// Stand-in for the station's broadcast chain (playout clock, live encoders, podcast files): the
// playlists and timing come from stubs/data/streams.json and media.json; the "audio" is a
// generated 16-bit stereo tone, not real music.
package stubs.station;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The on-air clock shared by the live streams and the metadata provider: song slot n of a stream
 * runs from epoch + n * songSeconds, and the playlist repeats. Also writes the audio bytes of
 * live streams and media files.
 */
final class Broadcast {

    final long epochMillis;
    final int songSeconds;
    final int bytesPerSecond;
    final int metaint;
    final int burstBytes;
    final String contentType;
    final int lastSongsCount;
    final int wasKeyMinutes;
    private final JsonObject streams;
    private final SongCatalogue catalogue;
    private final Map<String, List<SongCatalogue.Entry>> playlists = new HashMap<>();

    Broadcast(StationData data, SongCatalogue catalogue, long epochMillis, int songSeconds) throws IOException {
        JsonObject json = data.json("streams.json");
        this.catalogue = catalogue;
        this.epochMillis = epochMillis;
        this.songSeconds = songSeconds > 0 ? songSeconds : StationData.num(json, "songSeconds", 20);
        this.bytesPerSecond = StationData.num(json, "bytesPerSecond", 16000);
        this.metaint = StationData.num(json, "metaint", 16000);
        this.burstBytes = StationData.num(json, "burstBytes", 65536);
        this.contentType = StationData.str(json, "contentType");
        this.lastSongsCount = StationData.num(json, "lastSongsCount", 5);
        this.wasKeyMinutes = StationData.num(json, "wasKeyMinutes", 30);
        this.streams = json.getAsJsonObject("streams");
        for (String name : streams.keySet()) {
            playlists.put(name, readPlaylist(name));
        }
    }

    /** The stream's settings, or null for an unknown name. */
    JsonObject stream(String name) {
        JsonElement e = name == null ? null : streams.get(name);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    List<SongCatalogue.Entry> playlist(String name) {
        List<SongCatalogue.Entry> list = name == null ? null : playlists.get(name);
        return list != null ? list : catalogue.all();
    }

    private List<SongCatalogue.Entry> readPlaylist(String name) {
        JsonObject s = stream(name);
        if (s == null || !s.has("playlist")) {
            return catalogue.all();
        }
        List<SongCatalogue.Entry> list = new ArrayList<>();
        for (JsonElement id : s.getAsJsonArray("playlist")) {
            SongCatalogue.Entry e = catalogue.byId(id.getAsString());
            if (e != null) {
                list.add(e);
            }
        }
        return list.isEmpty() ? catalogue.all() : Collections.unmodifiableList(list);
    }

    /** The slot number at a wall-clock time (0 at the server start). */
    long slotAt(long millis) {
        return Math.floorDiv(millis - epochMillis, songSeconds * 1000L);
    }

    SongCatalogue.Entry songOfSlot(String stream, long slot) {
        List<SongCatalogue.Entry> list = playlist(stream);
        return list.get((int) Math.floorMod(slot, (long) list.size()));
    }

    SongCatalogue.Entry songAt(String stream, long millis) {
        return songOfSlot(stream, slotAt(millis));
    }

    /** The byte offset of the live stream at a wall-clock time, on a whole frame (4 bytes). */
    long bytePosAt(long millis) {
        return ((millis - epochMillis) * bytesPerSecond / 1000L) & ~3L;
    }

    /** The wall-clock time of a byte offset of the live stream. */
    long millisOfBytePos(long pos) {
        return epochMillis + pos * 1000L / bytesPerSecond;
    }

    /**
     * Fills buf with the audio from byte offset pos: 16-bit big-endian stereo frames at
     * bytesPerSecond / 4 frames per second. The pitch follows the song of the slot (or the tone
     * number), the loudness swells, so level meters move.
     */
    void audio(byte[] buf, int off, int len, long pos, String stream, int tone) {
        int rate = bytesPerSecond / 4;
        List<SongCatalogue.Entry> list = stream != null ? playlist(stream) : null;
        long slotFrames = (long) songSeconds * rate;
        int i = 0;
        while (i < len) {
            long p = pos + i;
            long frame = p >> 2;
            double t = frame / (double) rate;
            int pitch = tone;
            if (list != null) {
                SongCatalogue.Entry e = list.get((int) Math.floorMod(Math.floorDiv(frame, slotFrames), (long) list.size()));
                pitch = catalogue.all().indexOf(e);
            }
            double f = 110.0 * Math.pow(2, Math.floorMod(pitch, 12) / 6.0);
            double envelope = 0.1 + 0.8 * Math.abs(Math.sin(2 * Math.PI * 0.7 * t)) * (0.6 + 0.4 * Math.sin(2 * Math.PI * 0.13 * t));
            int left = (int) Math.round(envelope * Math.sin(2 * Math.PI * f * t) * 32000);
            int right = (int) Math.round(envelope * 0.8 * Math.sin(2 * Math.PI * f * 1.5 * t) * 32000);
            for (int part = (int) (p & 3); part < 4 && i < len; part++, i++) {
                int sample = part < 2 ? left : right;
                buf[off + i] = (byte) ((part & 1) == 0 ? sample >> 8 : sample);
            }
        }
    }

    /** The ICY metadata text of a song: StreamTitle='Artist - Title';StreamUrl=''; */
    static String streamTitle(SongCatalogue.Entry e) {
        return "StreamTitle='" + e.streamTitle() + "';StreamUrl='';";
    }
}
