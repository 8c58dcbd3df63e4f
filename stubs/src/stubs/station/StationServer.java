// Stand-in for the radio station's server (station config, feeds, song lookup, cover search,
// metadata provider, short links, wasKey, live ICY audio, HLS video, podcast files, images). It
// answers on 127.0.0.1 from the data files in stubs/data/, with {{base}} replaced by its own
// address, so every URL it hands out leads back to it.
package stubs.station;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The station server stand-in. {@link #start(int)} starts it (or returns the one already running
 * on that port), {@link #stop()} ends it and drops every open connection, {@link #baseUrl()} is
 * its address. Paths:
 * <pre>
 * GET  /api/config?app=ID                 station config (data file config-ID.json)
 * GET  /api/waskey                        {success:true, message:new key}
 * GET  /api/songinfo?artist=A&amp;title=T     song info from the catalogue (unknown: success false)
 * GET  /api/search?artist=A&amp;title=T       the same reply, looser matching
 * GET  /api/nowplaying?stream=S           metadata provider: the song on air on stream S now
 * GET  /api/shorten?key=BASE64            {success, key, longUrl, shortUrl} for a share key
 * GET  /s/CODE                            302 to the page the short link names
 * GET  /share/song?station&amp;artist&amp;title&amp;cover   share page of a song
 * GET  /live/S[?waskey=K]                 live audio without end, ICY metadata on Icy-MetaData: 1
 * GET  /video/S.m3u8[?waskey=K], /video/S/N.ts   live video (HLS playlist and segments)
 * GET  /media/PATH                        finite files with Content-Length (media.json), Range
 * GET  /feeds/lastsongs.json?stream=S     the songs on air lately (newest first)
 * GET  /feeds/charts.json                 charts, entries completed from the catalogue
 * GET  /feeds/NAME                        other feeds (data folder feeds/)
 * GET  /pages/NAME                        HTML pages (data folder pages/)
 * GET  /img/PATH.png[?w=&amp;h=&amp;color=RRGGBB]   solid-colour PNG (colour from the path)
 * GET  /station/ping; POST /station/stop, /station/disconnect   control
 * </pre>
 */
public final class StationServer {

    public static final int DEFAULT_PORT = 18429;

    private static final Map<Integer, StationServer> RUNNING = new HashMap<>();
    private static final String PING_NAME = "stubs.station.StationServer";

    private final int port;
    private final String base;
    private final HttpServer server;
    private final ExecutorService executor;
    private final StationData data;
    private final SongCatalogue catalogue;
    private final Broadcast broadcast;
    private final Set<HttpExchange> liveExchanges = ConcurrentHashMap.newKeySet();
    private final Map<String, Long> wasKeys = new ConcurrentHashMap<>();
    private final Map<String, String> longUrlsByCode = new ConcurrentHashMap<>();
    private final Map<String, String> codesByLongUrl = new ConcurrentHashMap<>();
    private final AtomicInteger codeCounter = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private volatile boolean running;

    /** Starts the server on 127.0.0.1:port with the clock of streams.json. */
    public static StationServer start(int port) {
        return start(port, 0);
    }

    /**
     * Starts the server on 127.0.0.1:port (0 picks a free port) with songs of songSeconds seconds
     * (0 = the value of streams.json, or of the system property stubs.station.songSeconds). When
     * this class already runs a server on the port, that one is returned. When another class
     * loader of this JVM (or another process) runs the station server there, a handle to it is
     * returned, whose stop() asks it to stop.
     */
    public static synchronized StationServer start(int port, int songSeconds) {
        StationServer current = RUNNING.get(port);
        if (current != null && current.running) {
            return current;
        }
        if (songSeconds <= 0) {
            songSeconds = Integer.getInteger("stubs.station.songSeconds", 0);
        }
        try {
            StationServer s = new StationServer(port, songSeconds, new StationData(StationData.locate()));
            RUNNING.put(s.port, s);
            return s;
        } catch (BindException e) {
            if (pingAt(port) != null) {
                return new StationServer(port);
            }
            throw new UncheckedIOException("port " + port + " is taken", e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the server until it is stopped: args [port [songSeconds]], default 18429. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        int songSeconds = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        StationServer s = start(port, songSeconds);
        System.out.println("Station server at " + s.baseUrl() + " (data " + s.data.dir() + ")");
        s.stopped.await();
    }

    private StationServer(int port, int songSeconds, StationData data) throws IOException {
        this.data = data;
        this.catalogue = new SongCatalogue(data);
        this.broadcast = new Broadcast(data, catalogue, System.currentTimeMillis(), songSeconds);
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "station-server");
            t.setDaemon(true);
            return t;
        });
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
        this.port = server.getAddress().getPort();
        this.base = "http://127.0.0.1:" + this.port;
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        running = true;
        // Started from a daemon thread, so the server's dispatcher thread is a daemon too and
        // never keeps a test JVM alive.
        Thread starter = new Thread(server::start, "station-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A handle to a station server run by another class loader or process. */
    private StationServer(int port) {
        this.port = port;
        this.base = "http://127.0.0.1:" + port;
        this.server = null;
        this.executor = null;
        this.data = null;
        this.catalogue = null;
        this.broadcast = null;
        this.running = true;
    }

    public String baseUrl() {
        return base;
    }

    public int port() {
        return port;
    }

    /** Seconds each song stays on air. */
    public int songSeconds() {
        if (server == null) {
            return StationData.num(pingAt(port), "songSeconds", 0);
        }
        return broadcast.songSeconds;
    }

    /** "Artist - Title" of the song on air on a stream now (the stream's ICY StreamTitle). */
    public String nowPlaying(String stream) {
        if (server == null) {
            JsonObject reply = StationData.GSON.fromJson(get(base + "/api/nowplaying?stream=" + enc(stream)), JsonObject.class);
            JsonObject result = reply.getAsJsonObject("result");
            return StationData.str(result, "artist") + " - " + StationData.str(result, "title");
        }
        return broadcast.songAt(stream, System.currentTimeMillis()).streamTitle();
    }

    /** Closes every open live connection (the clients see the connection drop); returns how many. */
    public int disconnectStreams() {
        if (server == null) {
            return Integer.parseInt(post(base + "/station/disconnect").trim());
        }
        int n = 0;
        for (HttpExchange ex : liveExchanges) {
            if (liveExchanges.remove(ex)) {
                ex.close();
                n++;
            }
        }
        return n;
    }

    /** Stops the server and closes every connection; a second call does nothing. */
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        if (server == null) {
            post(base + "/station/stop");
            return;
        }
        synchronized (StationServer.class) {
            if (RUNNING.get(port) == this) {
                RUNNING.remove(port);
            }
        }
        disconnectStreams();
        server.stop(0);
        executor.shutdownNow();
        stopped.countDown();
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            if (path.startsWith("/station/")) {
                control(ex, path.substring("/station/".length()), method);
                return;
            }
            if (!method.equals("GET") && !method.equals("HEAD")) {
                sendText(ex, 405, "text/plain", "method not allowed");
                return;
            }
            if (path.equals("/api/config")) {
                config(ex, q.getOrDefault("app", ""));
            } else if (path.equals("/api/waskey")) {
                wasKey(ex);
            } else if (path.equals("/api/songinfo")) {
                String artist = q.getOrDefault("artist", "");
                String title = q.getOrDefault("title", "");
                sendJson(ex, 200, catalogue.songInfo(artist, title, catalogue.find(artist, title), base));
            } else if (path.equals("/api/search")) {
                String artist = q.getOrDefault("artist", "");
                String title = q.getOrDefault("title", "");
                sendJson(ex, 200, catalogue.songInfo(artist, title, catalogue.search(artist, title), base));
            } else if (path.equals("/api/nowplaying")) {
                nowPlaying(ex, q.getOrDefault("stream", ""));
            } else if (path.equals("/api/shorten")) {
                shorten(ex, q.get("key"));
            } else if (path.startsWith("/s/")) {
                shortLink(ex, path.substring(3));
            } else if (path.equals("/share/song")) {
                sharePage(ex, q);
            } else if (path.startsWith("/live/")) {
                live(ex, path.substring("/live/".length()), q);
            } else if (path.startsWith("/video/")) {
                video(ex, path.substring("/video/".length()), q);
            } else if (path.startsWith("/media/")) {
                media(ex, path.substring("/media/".length()));
            } else if (path.equals("/feeds/lastsongs.json")) {
                lastSongs(ex, q.get("stream"));
            } else if (path.equals("/feeds/charts.json")) {
                charts(ex);
            } else if (path.startsWith("/feeds/")) {
                dataFile(ex, "feeds/" + path.substring("/feeds/".length()));
            } else if (path.startsWith("/pages/")) {
                dataFile(ex, "pages/" + path.substring("/pages/".length()));
            } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                image(ex, path.substring("/img/".length()), q);
            } else {
                sendText(ex, 404, "text/plain", "not found: " + path);
            }
        } catch (Exception e) {
            try {
                sendText(ex, 500, "text/plain", "server error: " + e);
            } catch (IOException | RuntimeException ignored) {
                ex.close();
            }
        }
    }

    private void control(HttpExchange ex, String what, String method) throws IOException {
        if (what.equals("ping")) {
            JsonObject ping = new JsonObject();
            ping.addProperty("server", PING_NAME);
            ping.addProperty("port", port);
            ping.addProperty("songSeconds", broadcast.songSeconds);
            ping.addProperty("data", data.dir().toString());
            sendJson(ex, 200, ping);
        } else if (!method.equals("POST")) {
            sendText(ex, 405, "text/plain", "use POST");
        } else if (what.equals("stop")) {
            sendText(ex, 200, "text/plain", "stopping");
            Thread t = new Thread(this::stop, "station-server-stop");
            t.setDaemon(true);
            t.start();
        } else if (what.equals("disconnect")) {
            sendText(ex, 200, "text/plain", Integer.toString(disconnectStreams()));
        } else {
            sendText(ex, 404, "text/plain", "not found");
        }
    }

    // ---------------------------------------------------------------- API

    private void config(HttpExchange ex, String app) throws IOException {
        String file = "config-" + app + ".json";
        if (!app.matches("[A-Za-z0-9_-]+") || data.file(file) == null) {
            JsonObject reply = new JsonObject();
            reply.addProperty("Success", false);
            reply.addProperty("Message", "unknown app " + app);
            sendJson(ex, 404, reply);
            return;
        }
        sendText(ex, 200, "application/json; charset=utf-8", data.text(file, base));
    }

    private void wasKey(HttpExchange ex) throws IOException {
        long now = System.currentTimeMillis();
        wasKeys.values().removeIf(expiry -> expiry < now);
        byte[] bytes = new byte[8];
        random.nextBytes(bytes);
        StringBuilder key = new StringBuilder();
        for (byte b : bytes) {
            key.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        wasKeys.put(key.toString(), now + broadcast.wasKeyMinutes * 60000L);
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.addProperty("message", key.toString());
        sendJson(ex, 200, reply);
    }

    /** Streams flagged "was" refuse a key this server never gave out (or one that expired). */
    private boolean keyAccepted(JsonObject stream, String key) {
        if (!StationData.flag(stream, "was") || key == null || key.isEmpty()) {
            return true;
        }
        Long expiry = wasKeys.get(key);
        return expiry != null && expiry >= System.currentTimeMillis();
    }

    private void nowPlaying(HttpExchange ex, String stream) throws IOException {
        if (broadcast.stream(stream) == null) {
            JsonObject reply = new JsonObject();
            reply.addProperty("success", false);
            reply.addProperty("message", "unknown stream " + stream);
            sendJson(ex, 404, reply);
            return;
        }
        sendJson(ex, 200, catalogue.nowPlaying(broadcast.songAt(stream, System.currentTimeMillis()), base));
    }

    /**
     * The key is Base64 (line breaks allowed) of a query "station=..&artist=..&title=..&cover=..".
     * The same key always gets the same short link.
     */
    private void shorten(HttpExchange ex, String key) throws IOException {
        Map<String, String> fields = null;
        String decoded = null;
        if (key != null) {
            try {
                decoded = new String(Base64.getMimeDecoder().decode(key.trim()), StandardCharsets.UTF_8);
                fields = query(decoded);
            } catch (IllegalArgumentException e) {
                fields = null;
            }
        }
        if (fields == null || fields.getOrDefault("station", "").isEmpty()
                || fields.getOrDefault("artist", "").isEmpty() || fields.getOrDefault("title", "").isEmpty()) {
            JsonObject reply = new JsonObject();
            reply.addProperty("success", false);
            reply.addProperty("message", "the key names no song");
            sendJson(ex, 400, reply);
            return;
        }
        String longUrl = base + "/share/song?station=" + enc(fields.get("station"))
                + "&artist=" + enc(fields.get("artist"))
                + "&title=" + enc(fields.get("title"))
                + "&cover=" + enc(fields.getOrDefault("cover", ""));
        String code = codesByLongUrl.computeIfAbsent(longUrl, u -> {
            String c = "c" + Integer.toString(codeCounter.incrementAndGet(), 36);
            longUrlsByCode.put(c, u);
            return c;
        });
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.addProperty("key", decoded);
        reply.addProperty("longUrl", longUrl);
        reply.addProperty("shortUrl", base + "/s/" + code);
        sendJson(ex, 200, reply);
    }

    private void shortLink(HttpExchange ex, String code) throws IOException {
        String target = longUrlsByCode.get(code);
        if (target == null) {
            sendText(ex, 404, "text/plain", "unknown short link " + code);
            return;
        }
        ex.getResponseHeaders().set("Location", target);
        sendText(ex, 302, "text/html; charset=utf-8", "<a href=\"" + html(target) + "\">" + html(target) + "</a>");
    }

    private void sharePage(HttpExchange ex, Map<String, String> q) throws IOException {
        String station = q.getOrDefault("station", "");
        String artist = q.getOrDefault("artist", "");
        String title = q.getOrDefault("title", "");
        if (artist.isEmpty() || title.isEmpty()) {
            sendText(ex, 400, "text/plain", "artist and title are required");
            return;
        }
        SongCatalogue.Entry e = catalogue.find(artist, title);
        String cover = q.getOrDefault("cover", "");
        if (cover.isEmpty() && e != null) {
            cover = catalogue.url("cover", e, base);
        }
        String stationName = station;
        String configFile = "config-" + station + ".json";
        if (station.matches("[A-Za-z0-9_-]+") && data.file(configFile) != null) {
            JsonObject info = data.json(configFile).getAsJsonObject("Result").getAsJsonObject("Info");
            stationName = StationData.str(info, "NameOnDevice");
        }
        String page = data.text("templates/share-song.html", base)
                .replace("{{artist}}", html(artist))
                .replace("{{title}}", html(title))
                .replace("{{album}}", html(e != null ? StationData.str(e.raw, "album") : ""))
                .replace("{{cover}}", html(cover))
                .replace("{{stationName}}", html(stationName))
                .replace("{{station}}", html(station));
        sendText(ex, 200, "text/html; charset=utf-8", page);
    }

    // ---------------------------------------------------------------- audio and video

    private void live(HttpExchange ex, String name, Map<String, String> q) throws IOException {
        JsonObject stream = broadcast.stream(name);
        if (stream == null || StationData.str(stream, "type").equals("hls")) {
            sendText(ex, 404, "text/plain", "no live audio stream " + name);
            return;
        }
        if (!keyAccepted(stream, q.get("waskey"))) {
            sendText(ex, 403, "text/plain", "wasKey refused");
            return;
        }
        boolean icy = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", broadcast.contentType);
        h.set("Cache-Control", "no-cache");
        h.set("icy-name", StationData.str(stream, "name"));
        h.set("icy-genre", StationData.str(stream, "genre"));
        h.set("icy-br", StationData.str(stream, "bitrate"));
        h.set("icy-pub", "0");
        if (icy) {
            h.set("icy-metaint", Integer.toString(broadcast.metaint));
        }
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(200, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, 0);
        liveExchanges.add(ex);
        // Like an Icecast burst: a new listener first gets the last burstBytes of the stream.
        long pos = (broadcast.bytePosAt(System.currentTimeMillis()) - broadcast.burstBytes) & ~3L;
        int sinceMeta = 0;
        String lastMeta = null;
        byte[] buf = new byte[8192];
        try (OutputStream out = ex.getResponseBody()) {
            while (running && liveExchanges.contains(ex)) {
                long target = broadcast.bytePosAt(System.currentTimeMillis());
                while (pos < target) {
                    int n = (int) Math.min(target - pos, buf.length);
                    if (icy) {
                        n = Math.min(n, broadcast.metaint - sinceMeta);
                    }
                    broadcast.audio(buf, 0, n, pos, name, 0);
                    out.write(buf, 0, n);
                    pos += n;
                    sinceMeta += n;
                    if (icy && sinceMeta == broadcast.metaint) {
                        String meta = Broadcast.streamTitle(broadcast.songAt(name, broadcast.millisOfBytePos(pos)));
                        out.write(metaBlock(meta.equals(lastMeta) ? null : meta));
                        lastMeta = meta;
                        sinceMeta = 0;
                    }
                }
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stops
        } finally {
            liveExchanges.remove(ex);
            ex.close();
        }
    }

    /** An ICY metadata block: one length byte (in 16-byte units), then the text padded with NULs. */
    private static byte[] metaBlock(String meta) {
        if (meta == null) {
            return new byte[]{0};
        }
        byte[] text = meta.getBytes(StandardCharsets.UTF_8);
        int units = Math.min(255, (text.length + 15) / 16);
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(text, 0, block, 1, Math.min(text.length, units * 16));
        return block;
    }

    private void video(HttpExchange ex, String rest, Map<String, String> q) throws IOException {
        int slash = rest.indexOf('/');
        String name = rest.endsWith(".m3u8") ? rest.substring(0, rest.length() - 5) : slash > 0 ? rest.substring(0, slash) : rest;
        JsonObject stream = broadcast.stream(name);
        if (stream == null || !StationData.str(stream, "type").equals("hls")) {
            sendText(ex, 404, "text/plain", "no video stream " + name);
            return;
        }
        int segmentSeconds = StationData.num(stream, "segmentSeconds", 6);
        if (rest.endsWith(".m3u8")) {
            String key = q.get("waskey");
            if (!keyAccepted(stream, key)) {
                sendText(ex, 403, "text/plain", "wasKey refused");
                return;
            }
            // Segments are numbered from the Unix epoch, so the media sequence is never negative.
            long seq = System.currentTimeMillis() / (segmentSeconds * 1000L);
            StringBuilder m3u8 = new StringBuilder();
            m3u8.append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:").append(segmentSeconds).append('\n');
            m3u8.append("#EXT-X-MEDIA-SEQUENCE:").append(seq - 2).append('\n');
            for (long n = seq - 2; n <= seq; n++) {
                long start = n * segmentSeconds * 1000L;
                m3u8.append("#EXTINF:").append(segmentSeconds).append(".0,")
                        .append(broadcast.songAt(name, start).streamTitle()).append('\n');
                m3u8.append(base).append("/video/").append(name).append('/').append(n).append(".ts");
                if (key != null && !key.isEmpty()) {
                    m3u8.append("?waskey=").append(enc(key));
                }
                m3u8.append('\n');
            }
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            sendText(ex, 200, "application/vnd.apple.mpegurl", m3u8.toString());
            return;
        }
        String segment = slash > 0 ? rest.substring(slash + 1) : "";
        if (!segment.matches("\\d+\\.ts")) {
            sendText(ex, 404, "text/plain", "no segment " + segment);
            return;
        }
        // MPEG-TS null packets (PID 0x1FFF): a well-formed but empty transport stream.
        int packets = segmentSeconds * broadcast.bytesPerSecond / 188;
        byte[] ts = new byte[packets * 188];
        for (int i = 0; i < packets; i++) {
            int o = i * 188;
            ts[o] = 0x47;
            ts[o + 1] = 0x1f;
            ts[o + 2] = (byte) 0xff;
            ts[o + 3] = (byte) (0x10 | (i & 0x0f));
            for (int j = 4; j < 188; j++) {
                ts[o + j] = (byte) 0xff;
            }
        }
        sendBytes(ex, 200, "video/mp2t", ts);
    }

    /**
     * A finite file of media.json (or a catalogue song's preview): seconds * bytesPerSecond bytes
     * with Content-Length, sent at downloadBytesPerSecond; "Range: bytes=a-[b]" gives a 206.
     */
    private void media(HttpExchange ex, String rel) throws IOException {
        JsonObject media = data.json("media.json");
        JsonObject files = media.getAsJsonObject("files");
        int seconds;
        String type;
        JsonElement entry = files.get(rel);
        if (entry != null && entry.isJsonObject()) {
            seconds = StationData.num(entry.getAsJsonObject(), "seconds", 0);
            type = StationData.str(entry.getAsJsonObject(), "contentType");
        } else if (rel.matches("preview/[A-Za-z0-9_-]+\\.mp3") && catalogue.byId(rel.substring(8, rel.length() - 4)) != null) {
            seconds = StationData.num(media, "previewSeconds", 30);
            type = broadcast.contentType;
        } else {
            sendText(ex, 404, "text/plain", "no media file " + rel);
            return;
        }
        int bytesPerSecond = StationData.num(media, "bytesPerSecond", broadcast.bytesPerSecond);
        int rate = StationData.num(media, "downloadBytesPerSecond", 0);
        long size = (long) seconds * bytesPerSecond;
        long from = 0;
        long to = size - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only a single "bytes=a-" or "bytes=a-b" range is honoured. Suffix ranges such as
        // "bytes=-500" and lists of ranges get the whole file with 200, which HTTP allows a server
        // to do.
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            String[] parts = range.substring(6).split("-", -1);
            from = Long.parseLong(parts[0]);
            if (!parts[1].isEmpty()) {
                to = Math.min(to, Long.parseLong(parts[1]));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                sendText(ex, 416, "text/plain", "range not satisfiable");
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", type);
        h.set("Accept-Ranges", "bytes");
        long length = to - from + 1;
        if (ex.getRequestMethod().equals("HEAD")) {
            h.set("Content-Length", Long.toString(length));
            ex.sendResponseHeaders(status, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(status, length);
        int tone = Math.floorMod(rel.hashCode(), 12);
        byte[] buf = new byte[4096];
        long started = System.nanoTime();
        long sent = 0;
        try (OutputStream out = ex.getResponseBody()) {
            while (sent < length && running) {
                int n = (int) Math.min(buf.length, length - sent);
                broadcast.audio(buf, 0, n, from + sent, null, tone);
                out.write(buf, 0, n);
                sent += n;
                if (rate > 0) {
                    long due = started + sent * 1_000_000_000L / rate;
                    long wait = due - System.nanoTime();
                    if (wait > 0) {
                        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- feeds, pages, images

    private void lastSongs(HttpExchange ex, String stream) throws IOException {
        if (stream == null || broadcast.stream(stream) == null) {
            sendText(ex, 404, "text/plain", "unknown stream " + stream);
            return;
        }
        long slot = broadcast.slotAt(System.currentTimeMillis());
        JsonArray items = new JsonArray();
        for (int i = 0; i < broadcast.lastSongsCount; i++) {
            JsonObject item = new JsonObject();
            item.addProperty("title", broadcast.songOfSlot(stream, slot - i).streamTitle());
            items.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add("items", items);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        sendJson(ex, 200, reply);
    }

    /** Entries of charts.json that name a catalogue song ("song": id) get its artist, title, image and media. */
    private void charts(HttpExchange ex) throws IOException {
        JsonObject json = data.json("feeds/charts.json", base);
        JsonObject charts = json.getAsJsonObject("charts");
        for (String name : charts.keySet()) {
            for (JsonElement e : charts.getAsJsonArray(name)) {
                JsonObject entry = e.getAsJsonObject();
                SongCatalogue.Entry song = catalogue.byId(StationData.str(entry, "song"));
                if (song != null) {
                    entry.remove("song");
                    entry.addProperty("artist", song.artist);
                    entry.addProperty("title", song.title);
                    entry.addProperty("image", catalogue.url("cover", song, base));
                    entry.addProperty("media", catalogue.url("preview", song, base));
                }
            }
        }
        sendJson(ex, 200, json);
    }

    private void dataFile(HttpExchange ex, String rel) throws IOException {
        if (data.file(rel) == null) {
            sendText(ex, 404, "text/plain", "not found: " + rel);
            return;
        }
        String type;
        if (rel.endsWith(".json")) {
            type = "application/json; charset=utf-8";
        } else if (rel.endsWith(".rss") || rel.endsWith(".xml")) {
            type = "application/rss+xml; charset=utf-8";
        } else if (rel.endsWith(".html")) {
            type = "text/html; charset=utf-8";
        } else {
            type = "text/plain; charset=utf-8";
        }
        sendText(ex, 200, type, data.text(rel, base));
    }

    private void image(HttpExchange ex, String rel, Map<String, String> q) throws IOException {
        int w = clamp(q.get("w"), 64);
        int h = clamp(q.get("h"), 64);
        String color = q.getOrDefault("color", "");
        // Every image is one solid colour of the requested size, not artwork. Each side is 1 to
        // 1024 pixels, or 64 when absent or not a number.
        int rgb = color.matches("[0-9A-Fa-f]{6}") ? Integer.parseInt(color, 16) : Png.colorFor(rel);
        ex.getResponseHeaders().set("Cache-Control", "max-age=3600");
        sendBytes(ex, 200, "image/png", Png.solid(w, h, rgb));
    }

    private static int clamp(String value, int fallback) {
        if (value == null || !value.matches("\\d{1,4}")) {
            return fallback;
        }
        return Math.max(1, Math.min(1024, Integer.parseInt(value)));
    }

    // ---------------------------------------------------------------- helpers

    private static void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        sendText(ex, status, "application/json; charset=utf-8", StationData.GSON.toJson(json));
    }

    private static void sendText(HttpExchange ex, int status, String type, String text) throws IOException {
        sendBytes(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD") || body.length == 0) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    /** Decodes a raw query (or a share key) into its fields; the first of repeated names wins. */
    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return q;
        }
        for (String part : raw.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String k = dec(eq >= 0 ? part.substring(0, eq) : part);
            String v = eq >= 0 ? dec(part.substring(eq + 1)) : "";
            q.putIfAbsent(k, v);
        }
        return q;
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The ping reply of a station server on the port, or null when none answers there. */
    private static JsonObject pingAt(int port) {
        try {
            JsonObject ping = StationData.GSON.fromJson(get("http://127.0.0.1:" + port + "/station/ping"), JsonObject.class);
            return ping != null && PING_NAME.equals(StationData.str(ping, "server")) ? ping : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String get(String url) {
        return call(url, "GET");
    }

    private static String post(String url) {
        return call(url, "POST");
    }

    private static String call(String url, String method) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(2000);
            c.setReadTimeout(5000);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
