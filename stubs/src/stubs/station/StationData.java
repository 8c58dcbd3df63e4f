// Stand-in for the station server's storage: reads the data files in stubs/data/ (config, song
// catalogue, streams, media, feeds, pages) that the station server stand-in answers from.
package stubs.station;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The data folder of the station server: finds it, reads its files as text or JSON and puts the
 * server's own address in place of every {@code {{base}}}.
 */
final class StationData {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Path dir;

    StationData(Path dir) {
        this.dir = dir;
    }

    Path dir() {
        return dir;
    }

    /**
     * The folder named by the system property stubs.station.data, else the first stubs/data found
     * from the working directory upwards, else from the folder this class was loaded from upwards
     * (target/classes lies two levels below the project).
     */
    static Path locate() {
        String configured = System.getProperty("stubs.station.data");
        if (configured != null && !configured.isEmpty()) {
            return Paths.get(configured).toAbsolutePath();
        }
        Path found = searchUpwards(Paths.get("").toAbsolutePath());
        if (found == null) {
            try {
                Path classes = Paths.get(StationData.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                found = searchUpwards(classes);
            } catch (URISyntaxException | RuntimeException e) {
                found = null;
            }
        }
        if (found == null) {
            throw new IllegalStateException("stubs/data not found; set -Dstubs.station.data=<folder>");
        }
        return found;
    }

    private static Path searchUpwards(Path start) {
        for (Path p = start; p != null; p = p.getParent()) {
            Path candidate = p.resolve("stubs").resolve("data");
            if (Files.isRegularFile(candidate.resolve("streams.json"))) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * The file for a relative path inside the data folder, or null when the path leaves the
     * folder or names no file.
     */
    Path file(String relative) {
        if (relative.contains("..") || relative.contains("\\") || relative.startsWith("/")) {
            return null;
        }
        Path p = dir.resolve(relative.replace('/', File.separatorChar)).normalize();
        return p.startsWith(dir) && Files.isRegularFile(p) ? p : null;
    }

    String text(String relative) throws IOException {
        Path p = file(relative);
        if (p == null) {
            throw new IOException("no data file " + relative);
        }
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    /** The text of a data file with {{base}} replaced by the server address. */
    String text(String relative, String base) throws IOException {
        return text(relative).replace("{{base}}", base);
    }

    JsonObject json(String relative) throws IOException {
        return JsonParser.parseString(text(relative)).getAsJsonObject();
    }

    JsonObject json(String relative, String base) throws IOException {
        return JsonParser.parseString(text(relative, base)).getAsJsonObject();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static int num(JsonObject o, String key, int fallback) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsInt();
    }

    static boolean flag(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }
}
