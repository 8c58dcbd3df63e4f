// Stand-in for BASS (com.un4seen.bass.BASS, the native un4seen audio library with its Java
// wrapper), which no package registry serves. It keeps BASS's Java API as the app uses it: it
// opens internet streams over HTTP (HttpURLConnection, with ICY metadata), buffers them and plays
// them against the clock at a fixed 16000 bytes per second (4000 Hz, 16-bit, stereo), with
// states, syncs, tags, positions and levels. There is no sound output and no decoding: the
// downloaded bytes are taken as 16-bit big-endian stereo frames.
package com.un4seen.bass;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The part of the BASS API the app calls. Thread-safe; syncs and DOWNLOADPROCs are called on
 * BASS's own threads (the stream reader or the playback clock), never while BASS holds its lock.
 * The error code of the last call is kept per thread, as in BASS.
 */
public class BASS {

    // error codes
    public static final int BASS_OK = 0;
    public static final int BASS_ERROR_FILEOPEN = 2;
    public static final int BASS_ERROR_HANDLE = 5;
    public static final int BASS_ERROR_POSITION = 7;
    public static final int BASS_ERROR_INIT = 8;
    public static final int BASS_ERROR_ALREADY = 14;
    public static final int BASS_ERROR_ILLPARAM = 20;
    public static final int BASS_ERROR_DEVICE = 23;
    public static final int BASS_ERROR_NOPLAY = 24;
    public static final int BASS_ERROR_NOTFILE = 27;
    public static final int BASS_ERROR_NOTAVAIL = 37;
    public static final int BASS_ERROR_TIMEOUT = 40;
    public static final int BASS_ERROR_FILEFORM = 41;
    public static final int BASS_ERROR_PROTOCOL = 48;

    // BASS_SetConfig options
    public static final int BASS_CONFIG_NET_TIMEOUT = 11;
    public static final int BASS_CONFIG_NET_BUFFER = 12;
    public static final int BASS_CONFIG_NET_PREBUF = 15;
    public static final int BASS_CONFIG_NET_READTIMEOUT = 37;
    public static final int BASS_CONFIG_NET_PREBUF_WAIT = 60;

    // BASS_StreamCreateURL flags
    public static final int BASS_STREAM_AUTOFREE = 0x40000;
    public static final int BASS_STREAM_BLOCK = 0x100000;
    public static final int BASS_STREAM_STATUS = 0x800000;

    // BASS_ChannelIsActive
    public static final int BASS_ACTIVE_STOPPED = 0;
    public static final int BASS_ACTIVE_PLAYING = 1;
    public static final int BASS_ACTIVE_STALLED = 2;
    public static final int BASS_ACTIVE_PAUSED = 3;

    // BASS_ChannelSetSync types
    public static final int BASS_SYNC_END = 2;
    public static final int BASS_SYNC_META = 4;
    public static final int BASS_SYNC_STALL = 6;
    public static final int BASS_SYNC_DOWNLOAD = 7;
    public static final int BASS_SYNC_FREE = 8;
    public static final int BASS_SYNC_OGG_CHANGE = 12;
    public static final int BASS_SYNC_HLS_SEGMENT = 0x10300;
    public static final int BASS_SYNC_MIXTIME = 0x40000000;
    public static final int BASS_SYNC_ONETIME = 0x80000000;

    // BASS_ChannelGetTags types
    public static final int BASS_TAG_OGG = 2;
    public static final int BASS_TAG_META = 5;
    public static final int BASS_TAG_HLS_EXTINF = 0x14000;

    // positions
    public static final int BASS_POS_BYTE = 0;
    public static final int BASS_FILEPOS_CURRENT = 0;
    public static final int BASS_FILEPOS_DOWNLOAD = 1;
    public static final int BASS_FILEPOS_END = 2;
    public static final int BASS_FILEPOS_START = 3;
    public static final int BASS_FILEPOS_CONNECTED = 4;
    public static final int BASS_FILEPOS_BUFFER = 5;
    public static final int BASS_FILEPOS_SIZE = 8;
    public static final int BASS_FILEPOS_BUFFERING = 9;

    // BASS_ChannelGetLevelEx flags
    public static final int BASS_LEVEL_MONO = 1;
    public static final int BASS_LEVEL_STEREO = 2;
    public static final int BASS_LEVEL_RMS = 4;

    /** BASS_CTYPE_STREAM_WAV_PCM: what the stand-in takes every stream to be. */
    public static final int BASS_CTYPE_STREAM_WAV_PCM = 0x50001;

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    public interface DOWNLOADPROC {
        void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
    }

    public static class BASS_CHANNELINFO {
        public int freq;
        public int chans;
        public int flags;
        public int ctype;
        public int origres;
        public int plugin;
        public int sample;
        public String filename;
    }

    /** The fixed byte rate of every stream: 4000 frames per second of 16-bit stereo. */
    private static final int BYTES_PER_SECOND = 16000;
    private static final int FREQ = 4000;
    private static final int CHANS = 2;

    private static final Object LOCK = new Object();
    private static final ThreadLocal<Integer> ERROR = ThreadLocal.withInitial(() -> BASS_OK);
    private static final Map<Integer, Channel> CHANNELS = new HashMap<>();
    private static final Map<Integer, Integer> CONFIG = new HashMap<>();
    private static boolean initialized;
    private static int nextHandle = 0x10001;
    private static int nextSync = 1;
    private static Thread clock;

    static {
        CONFIG.put(BASS_CONFIG_NET_TIMEOUT, 5000);
        CONFIG.put(BASS_CONFIG_NET_BUFFER, 5000);
        CONFIG.put(BASS_CONFIG_NET_PREBUF, 75);
        CONFIG.put(BASS_CONFIG_NET_READTIMEOUT, 0);
        CONFIG.put(BASS_CONFIG_NET_PREBUF_WAIT, 1);
    }

    private static final class Sync {
        final int id;
        final int type;
        final boolean onetime;
        final SYNCPROC proc;
        final Object user;

        Sync(int id, int type, SYNCPROC proc, Object user) {
            this.id = id;
            // MIXTIME and ONETIME are stripped from the stored type, and BASS_ChannelSetSync
            // ignores param. A MIXTIME sync therefore runs on the reader or clock thread after the
            // lock is released, whereas BASS calls it at once in its mixing thread. Any type is
            // accepted, even one that never fires, while BASS rejects an invalid type with
            // BASS_ERROR_ILLTYPE.
            this.type = type & ~(BASS_SYNC_MIXTIME | BASS_SYNC_ONETIME);
            this.onetime = (type & BASS_SYNC_ONETIME) != 0;
            this.proc = proc;
            this.user = user;
        }
    }

    /** One stream: the downloaded bytes (all of them, or a window for BLOCK streams) and the play clock. */
    private static final class Channel {
        final int handle;
        final String url;
        final int flags;
        final DOWNLOADPROC proc;
        final Object user;
        final HttpURLConnection conn;
        final long length;        // bytes of the file, -1 for a live stream
        final boolean keepAll;    // whole file kept, so it can be seeked
        final int metaint;
        final List<Sync> syncs = new ArrayList<>();

        byte[] buf = new byte[0];
        long bufStart;            // stream offset of buf[0]
        int bufLen;
        long downloaded;          // stream offset of the end of the download
        boolean downloadDone;
        long pos;                 // play position
        double posCarry;
        long lastTick;
        int state = BASS_ACTIVE_STOPPED;
        boolean stalledWhilePlaying;
        boolean ended;
        boolean freed;
        String meta;

        Channel(int handle, String url, int flags, DOWNLOADPROC proc, Object user, HttpURLConnection conn, long length, int metaint) {
            this.handle = handle;
            this.url = url;
            this.flags = flags;
            this.proc = proc;
            this.user = user;
            this.conn = conn;
            this.length = length;
            this.keepAll = length >= 0 && (flags & BASS_STREAM_BLOCK) == 0;
            this.metaint = metaint;
            if (keepAll && length <= 64L * 1024 * 1024) {
                buf = new byte[(int) length];
            }
        }

        long available() {
            return downloaded - pos;
        }
    }

    // ---------------------------------------------------------------- setup

    public static boolean BASS_Init(int device, int freq, int flags) {
        synchronized (LOCK) {
            if (initialized) {
                return fail(BASS_ERROR_ALREADY);
            }
            if (device < -1) {
                return fail(BASS_ERROR_DEVICE);
            }
            // Any device from -1 up is accepted and nothing is opened, and freq and flags are
            // ignored. BASS fails with BASS_ERROR_DEVICE for a device that does not exist, and
            // uses freq as the output rate.
            initialized = true;
            startClock();
            return ok(true);
        }
    }

    /** Frees every stream (FREE syncs fire, no END or DOWNLOAD) and ends the setup. */
    public static boolean BASS_Free() {
        List<Channel> all;
        synchronized (LOCK) {
            if (!initialized) {
                return fail(BASS_ERROR_INIT);
            }
            initialized = false;
            all = new ArrayList<>(CHANNELS.values());
            LOCK.notifyAll();
        }
        for (Channel c : all) {
            free(c);
        }
        return ok(true);
    }

    public static boolean BASS_SetConfig(int option, int value) {
        synchronized (LOCK) {
            // Any option is stored and true is returned, even for an unknown option, where BASS
            // fails with BASS_ERROR_ILLTYPE. Only the five network options seeded above are ever
            // read.
            CONFIG.put(option, value);
        }
        return ok(true);
    }

    /** There are no plugins here: always 0 with BASS_ERROR_FILEOPEN. */
    public static int BASS_PluginLoad(String file, int flags) {
        ERROR.set(BASS_ERROR_FILEOPEN);
        return 0;
    }

    public static int BASS_ErrorGetCode() {
        return ERROR.get();
    }

    // ---------------------------------------------------------------- streams

    /**
     * Connects (blocking) with "Icy-MetaData: 1", reads the stream on a background thread and
     * returns its handle; 0 on failure, with BASS_ERROR_INIT, FILEOPEN (no connection, HTTP error),
     * TIMEOUT, FILEFORM (a text reply) or PROTOCOL. Unless BASS_CONFIG_NET_PREBUF_WAIT is 0 it
     * also waits for the pre-buffer.
     */
    public static int BASS_StreamCreateURL(String url, int offset, int flags, DOWNLOADPROC proc, Object user) {
        int timeout;
        int readTimeout;
        boolean prebufWait;
        synchronized (LOCK) {
            if (!initialized) {
                ERROR.set(BASS_ERROR_INIT);
                return 0;
            }
            timeout = CONFIG.get(BASS_CONFIG_NET_TIMEOUT);
            readTimeout = CONFIG.get(BASS_CONFIG_NET_READTIMEOUT);
            prebufWait = CONFIG.get(BASS_CONFIG_NET_PREBUF_WAIT) != 0;
        }
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            ERROR.set(url == null ? BASS_ERROR_ILLPARAM : BASS_ERROR_PROTOCOL);
            return 0;
        }
        HttpURLConnection conn;
        long length;
        int metaint;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestProperty("Icy-MetaData", "1");
            conn.setRequestProperty("User-Agent", "BASS/2.4");
            if (offset > 0) {
                conn.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = conn.getResponseCode();
            if (code >= 400) {
                conn.disconnect();
                ERROR.set(BASS_ERROR_FILEOPEN);
                return 0;
            }
            String type = conn.getContentType();
            if (type != null && type.startsWith("text/")) {
                conn.disconnect();
                ERROR.set(BASS_ERROR_FILEFORM);
                return 0;
            }
            length = conn.getContentLengthLong();
            String icy = conn.getHeaderField("icy-metaint");
            metaint = icy != null && icy.trim().matches("\\d+") ? Integer.parseInt(icy.trim()) : 0;
        } catch (SocketTimeoutException e) {
            ERROR.set(BASS_ERROR_TIMEOUT);
            return 0;
        } catch (IOException | IllegalArgumentException e) {
            ERROR.set(BASS_ERROR_FILEOPEN);
            return 0;
        }

        final Channel c;
        synchronized (LOCK) {
            if (!initialized) {
                conn.disconnect();
                ERROR.set(BASS_ERROR_INIT);
                return 0;
            }
            int handle = nextHandle++;
            if (nextHandle <= 0) {
                nextHandle = 0x10001;
            }
            c = new Channel(handle, url, flags, proc, user, conn, length, metaint);
            CHANNELS.put(handle, c);
        }
        Thread reader = new Thread(() -> read(c), "BASS-download-" + c.handle);
        reader.setDaemon(true);
        reader.start();

        if (prebufWait) {
            synchronized (LOCK) {
                long until = System.currentTimeMillis() + timeout;
                while (!c.freed && !c.downloadDone && c.available() < prebufBytes(c)
                        && System.currentTimeMillis() < until) {
                    try {
                        LOCK.wait(20);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        ERROR.set(BASS_OK);
        return c.handle;
    }

    /** Frees a stream; its connection is closed and only FREE syncs fire. */
    public static boolean BASS_StreamFree(int handle) {
        Channel c;
        synchronized (LOCK) {
            c = CHANNELS.get(handle);
        }
        if (c == null) {
            return fail(BASS_ERROR_HANDLE);
        }
        free(c);
        return ok(true);
    }

    public static boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
        synchronized (LOCK) {
            Channel c = CHANNELS.get(handle);
            if (c == null) {
                return fail(BASS_ERROR_HANDLE);
            }
            // These values are fixed. BASS reports the decoded stream's own rate, channel count,
            // resolution and type.
            info.freq = FREQ;
            info.chans = CHANS;
            info.flags = c.flags;
            info.ctype = BASS_CTYPE_STREAM_WAV_PCM;
            info.origres = 16;
            info.plugin = 0;
            info.sample = 0;
            info.filename = c.url;
            return ok(true);
        }
    }

    // ---------------------------------------------------------------- playback

    /**
     * Starts or resumes: PLAYING when enough is buffered, else STALLED until it is. restart (or a
     * stream that had ended) starts a kept file from the beginning.
     */
    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        synchronized (LOCK) {
            Channel c = CHANNELS.get(handle);
            if (c == null) {
                return fail(BASS_ERROR_HANDLE);
            }
            if ((restart || c.ended) && c.keepAll) {
                c.pos = 0;
                c.posCarry = 0;
            }
            c.ended = false;
            if (c.state != BASS_ACTIVE_PLAYING) {
                c.state = c.available() >= prebufBytes(c) || (c.downloadDone && c.available() > 0)
                        ? BASS_ACTIVE_PLAYING : BASS_ACTIVE_STALLED;
                c.lastTick = System.nanoTime();
            }
            startClock();
            return ok(true);
        }
    }

    public static boolean BASS_ChannelPause(int handle) {
        synchronized (LOCK) {
            Channel c = CHANNELS.get(handle);
            if (c == null) {
                return fail(BASS_ERROR_HANDLE);
            }
            if (c.state == BASS_ACTIVE_PAUSED) {
                return fail(BASS_ERROR_ALREADY);
            }
            if (c.state == BASS_ACTIVE_STOPPED) {
                return fail(BASS_ERROR_NOPLAY);
            }
            c.state = BASS_ACTIVE_PAUSED;
            return ok(true);
        }
    }

    /** Stops without an END sync; an AUTOFREE stream is freed as well. */
    public static boolean BASS_ChannelStop(int handle) {
        Channel c;
        synchronized (LOCK) {
            c = CHANNELS.get(handle);
            if (c == null) {
                return fail(BASS_ERROR_HANDLE);
            }
            c.state = BASS_ACTIVE_STOPPED;
        }
        if ((c.flags & BASS_STREAM_AUTOFREE) != 0) {
            free(c);
        }
        return ok(true);
    }

    /** STOPPED (also for 0 or a freed handle), PLAYING, STALLED or PAUSED. */
    public static int BASS_ChannelIsActive(int handle) {
        synchronized (LOCK) {
            Channel c = CHANNELS.get(handle);
            if (c == null) {
                ERROR.set(BASS_ERROR_HANDLE);
                return BASS_ACTIVE_STOPPED;
            }
            ERROR.set(BASS_OK);
            return c.state;
        }
    }

    public static int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        synchronized (LOCK) {
            Channel c = CHANNELS.get(handle);
            if (c == null) {
                ERROR.set(BASS_ERROR_HANDLE);
                return 0;
            }
            if (proc == null) {
                ERROR.set(BASS_ERROR_ILLPARAM);
                return 0;
            }
            Sync s = new Sync(nextSync++, type, proc, user);
            c.syncs.add(s);
            ERROR.set(BASS_OK);
            return s.id;
        }
    }

    /**
     * BASS_TAG_META: the last ICY metadata ("StreamTitle='Artist - Title';StreamUrl='';"), null
     * before the first. OGG comments and HLS EXTINF tags never exist here: null.
     */
    public static Object BASS_ChannelGetTags(int handle, int tags) {
        synchronized (LOCK) {
            Channel c = CHANNELS.get(handle);
            if (c == null) {
                ERROR.set(BASS_ERROR_HANDLE);
                return null;
            }
            if (tags == BASS_TAG_META && c.meta != null) {
                ERROR.set(BASS_OK);
                return c.meta;
            }
            ERROR.set(BASS_ERROR_NOTAVAIL);
            return null;
        }
    }

    // ---------------------------------------------------------------- positions

    /** BASS_FILEPOS_BUFFERING gives the percentage of the pre-buffer still missing (0 when playing or done). */
    public static long BASS_StreamGetFilePosition(int handle, int mode) {
        synchronized (LOCK) {
            Channel c = CHANNELS.get(handle);
            if (c == null) {
                ERROR.set(BASS_ERROR_HANDLE);
                return -1;
            }
            ERROR.set(BASS_OK);
            switch (mode) {
                case BASS_FILEPOS_CURRENT:
                    return c.pos;
                case BASS_FILEPOS_DOWNLOAD:
                    return c.downloaded;
                case BASS_FILEPOS_END:
                case BASS_FILEPOS_SIZE:
                    if (c.length >= 0) {
                        return c.length;
                    }
                    break;
                case BASS_FILEPOS_START:
                    return 0;
                case BASS_FILEPOS_CONNECTED:
                    return c.downloadDone ? 0 : 1;
                case BASS_FILEPOS_BUFFER:
                    return c.available();
                case BASS_FILEPOS_BUFFERING:
                    if (c.state == BASS_ACTIVE_PLAYING || c.downloadDone) {
                        return 0;
                    }
                    long prebuf = prebufBytes(c);
                    return Math.max(0, prebuf - c.available()) * 100 / prebuf;
                default:
                    break;
            }
            ERROR.set(BASS_ERROR_NOTAVAIL);
            return -1;
        }
    }

    /** The length in bytes of a file; -1 (BASS_ERROR_NOTAVAIL) for a live stream. */
    public static long BASS_ChannelGetLength(int handle, int mode) {
        synchronized (LOCK) {
            Channel c = CHANNELS.get(handle);
            if (c == null) {
                ERROR.set(BASS_ERROR_HANDLE);
                return -1;
            }
            if (mode != BASS_POS_BYTE || c.length < 0) {
                ERROR.set(BASS_ERROR_NOTAVAIL);
                return -1;
            }
            ERROR.set(BASS_OK);
            return c.length;
        }
    }

    public static long BASS_ChannelGetPosition(int handle, int mode) {
        synchronized (LOCK) {
            Channel c = CHANNELS.get(handle);
            if (c == null) {
                ERROR.set(BASS_ERROR_HANDLE);
                return -1;
            }
            if (mode != BASS_POS_BYTE) {
                ERROR.set(BASS_ERROR_NOTAVAIL);
                return -1;
            }
            ERROR.set(BASS_OK);
            return c.pos;
        }
    }

    /**
     * Seeks a kept file within its downloaded part; false with BASS_ERROR_POSITION beyond it (or
     * beyond the end), BASS_ERROR_NOTFILE for live or BLOCK streams.
     */
    public static boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        synchronized (LOCK) {
            Channel c = CHANNELS.get(handle);
            if (c == null) {
                return fail(BASS_ERROR_HANDLE);
            }
            if (mode != BASS_POS_BYTE) {
                return fail(BASS_ERROR_NOTAVAIL);
            }
            if (!c.keepAll) {
                return fail(BASS_ERROR_NOTFILE);
            }
            if (pos < 0 || pos > c.length || pos > c.downloaded) {
                return fail(BASS_ERROR_POSITION);
            }
            c.pos = pos & ~3L;
            c.posCarry = 0;
            c.ended = false;
            return ok(true);
        }
    }

    public static double BASS_ChannelBytes2Seconds(int handle, long pos) {
        synchronized (LOCK) {
            if (!CHANNELS.containsKey(handle)) {
                ERROR.set(BASS_ERROR_HANDLE);
                return -1;
            }
        }
        ERROR.set(BASS_OK);
        // Always the fixed 16000 bytes per second, e.g. 32000 bytes give 2.0 s, whereas BASS
        // converts with the channel's own sample format.
        return pos / (double) BYTES_PER_SECOND;
    }

    public static long BASS_ChannelSeconds2Bytes(int handle, double pos) {
        synchronized (LOCK) {
            if (!CHANNELS.containsKey(handle)) {
                ERROR.set(BASS_ERROR_HANDLE);
                return -1;
            }
        }
        ERROR.set(BASS_OK);
        return Math.round(pos * BYTES_PER_SECOND) & ~3L;
    }

    /**
     * Peak (or with BASS_LEVEL_RMS, RMS) levels 0..1 of the length seconds just played, read from
     * the bytes as 16-bit big-endian stereo frames: one value with BASS_LEVEL_MONO, else left and
     * right. False with BASS_ERROR_NOPLAY (levels 0) when the stream is not playing.
     */
    public static boolean BASS_ChannelGetLevelEx(int handle, float[] levels, float length, int flags) {
        synchronized (LOCK) {
            Channel c = CHANNELS.get(handle);
            if (c == null) {
                return fail(BASS_ERROR_HANDLE);
            }
            boolean mono = (flags & BASS_LEVEL_MONO) != 0;
            int count = mono ? 1 : CHANS;
            if (levels == null || levels.length < count || length < 0 || length > 1) {
                return fail(BASS_ERROR_ILLPARAM);
            }
            for (int i = 0; i < count; i++) {
                levels[i] = 0;
            }
            if (c.state != BASS_ACTIVE_PLAYING) {
                return fail(BASS_ERROR_NOPLAY);
            }
            long window = Math.max(4, (long) (length * BYTES_PER_SECOND) & ~3L);
            long from = Math.max(c.bufStart, c.pos - window);
            from += Math.floorMod(-from, 4L);
            double[] peak = new double[CHANS];
            double[] sum = new double[CHANS];
            long frames = 0;
            for (long p = from; p + 4 <= c.pos && p + 4 <= c.bufStart + c.bufLen; p += 4) {
                int i = (int) (p - c.bufStart);
                for (int ch = 0; ch < CHANS; ch++) {
                    int sample = (short) (((c.buf[i + ch * 2] & 0xff) << 8) | (c.buf[i + ch * 2 + 1] & 0xff));
                    double v = Math.abs(sample) / 32768.0;
                    peak[ch] = Math.max(peak[ch], v);
                    sum[ch] += v * v;
                }
                frames++;
            }
            boolean rms = (flags & BASS_LEVEL_RMS) != 0;
            for (int ch = 0; ch < CHANS; ch++) {
                double v = rms ? (frames > 0 ? Math.sqrt(sum[ch] / frames) : 0) : peak[ch];
                float level = (float) Math.min(1.0, v);
                if (mono) {
                    levels[0] = Math.max(levels[0], level);
                } else {
                    levels[ch] = level;
                }
            }
            return ok(true);
        }
    }

    // ---------------------------------------------------------------- internals

    private static boolean ok(boolean result) {
        ERROR.set(BASS_OK);
        return result;
    }

    private static boolean fail(int error) {
        ERROR.set(error);
        return false;
    }

    /** BASS_CONFIG_NET_BUFFER ms of audio, and BASS_CONFIG_NET_PREBUF percent of it. */
    private static long bufferBytes() {
        return Math.max(4, CONFIG.get(BASS_CONFIG_NET_BUFFER) * (long) BYTES_PER_SECOND / 1000);
    }

    private static long prebufBytes(Channel c) {
        long prebuf = Math.max(4, bufferBytes() * CONFIG.get(BASS_CONFIG_NET_PREBUF) / 100);
        return c.length >= 0 ? Math.max(1, Math.min(prebuf, c.length)) : prebuf;
    }

    private static void free(Channel c) {
        List<Sync> fire = new ArrayList<>();
        synchronized (LOCK) {
            if (c.freed) {
                return;
            }
            c.freed = true;
            c.state = BASS_ACTIVE_STOPPED;
            CHANNELS.remove(c.handle);
            for (Sync s : c.syncs) {
                if (s.type == BASS_SYNC_FREE) {
                    fire.add(s);
                }
            }
            c.syncs.clear();
            LOCK.notifyAll();
        }
        // Closed on a thread of its own: the connection's stream is locked while the reader
        // waits for data, and a free must not wait for the server.
        Thread closer = new Thread(c.conn::disconnect, "BASS-close-" + c.handle);
        closer.setDaemon(true);
        closer.start();
        for (Sync s : fire) {
            call(s, c.handle, 0);
        }
    }

    /** Collects the syncs of a type (onetime ones are removed); call with LOCK held. */
    private static void collect(Channel c, int type, int data, List<Object[]> out) {
        for (int i = 0; i < c.syncs.size(); i++) {
            Sync s = c.syncs.get(i);
            if (s.type == type) {
                out.add(new Object[]{s, c.handle, data});
                if (s.onetime) {
                    c.syncs.remove(i--);
                }
            }
        }
    }

    private static void fire(List<Object[]> calls) {
        for (Object[] call : calls) {
            call((Sync) call[0], (Integer) call[1], (Integer) call[2]);
        }
    }

    private static void call(Sync s, int channel, int data) {
        try {
            s.proc.SYNCPROC(s.id, channel, data, s.user);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static void download(Channel c, ByteBuffer buffer, int length) {
        if (c.proc != null) {
            try {
                c.proc.DOWNLOADPROC(buffer, length, c.user);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /** The stream reader: audio bytes into the buffer, ICY metadata blocks into the META tag. */
    private static void read(Channel c) {
        try (InputStream in = c.conn.getInputStream()) {
            byte[] chunk = new byte[8192];
            int untilMeta = c.metaint;
            while (true) {
                int want = c.metaint > 0 ? Math.min(chunk.length, untilMeta) : chunk.length;
                int n = in.read(chunk, 0, want);
                if (n < 0 || !append(c, chunk, n)) {
                    break;
                }
                if (c.metaint > 0) {
                    untilMeta -= n;
                    if (untilMeta == 0) {
                        untilMeta = c.metaint;
                        int units = in.read();
                        if (units < 0) {
                            break;
                        }
                        byte[] block = new byte[units * 16];
                        int got = 0;
                        while (got < block.length) {
                            int m = in.read(block, got, block.length - got);
                            if (m < 0) {
                                break;
                            }
                            got += m;
                        }
                        if (got < block.length) {
                            break;
                        }
                        metadata(c, block);
                    }
                }
            }
        } catch (IOException e) {
            // the connection dropped, or the stream was freed
        }
        List<Object[]> fire = new ArrayList<>();
        boolean freed;
        synchronized (LOCK) {
            c.downloadDone = true;
            freed = c.freed;
            if (!freed) {
                collect(c, BASS_SYNC_DOWNLOAD, 0, fire);
            }
            LOCK.notifyAll();
        }
        if (!freed) {
            download(c, null, 0);
            fire(fire);
        }
    }

    /**
     * Adds downloaded bytes; a BLOCK or live stream keeps only one second behind the play position
     * and waits while a full net buffer is unplayed. False once the stream is freed.
     */
    private static boolean append(Channel c, byte[] data, int n) {
        if (n == 0) {
            return true;
        }
        synchronized (LOCK) {
            if (!c.keepAll) {
                while (!c.freed && c.available() >= bufferBytes()) {
                    try {
                        LOCK.wait(50);
                    } catch (InterruptedException e) {
                        return false;
                    }
                }
                long keepFrom = Math.max(c.bufStart, c.pos - BYTES_PER_SECOND);
                int drop = (int) (keepFrom - c.bufStart);
                if (drop > 0) {
                    System.arraycopy(c.buf, drop, c.buf, 0, c.bufLen - drop);
                    c.bufLen -= drop;
                    c.bufStart += drop;
                }
            }
            if (c.freed) {
                return false;
            }
            if (c.bufLen + n > c.buf.length) {
                byte[] bigger = new byte[Math.max(c.bufLen + n, c.buf.length * 2 + 8192)];
                System.arraycopy(c.buf, 0, bigger, 0, c.bufLen);
                c.buf = bigger;
            }
            System.arraycopy(data, 0, c.buf, c.bufLen, n);
            c.bufLen += n;
            c.downloaded += n;
            LOCK.notifyAll();
        }
        byte[] copy = new byte[n];
        System.arraycopy(data, 0, copy, 0, n);
        download(c, ByteBuffer.wrap(copy), n);
        return true;
    }

    private static void metadata(Channel c, byte[] block) {
        int end = block.length;
        while (end > 0 && block[end - 1] == 0) {
            end--;
        }
        if (end == 0) {
            return;
        }
        String text = new String(block, 0, end, StandardCharsets.UTF_8);
        List<Object[]> fire = new ArrayList<>();
        synchronized (LOCK) {
            if (c.freed || text.equals(c.meta)) {
                return;
            }
            c.meta = text;
            collect(c, BASS_SYNC_META, 0, fire);
        }
        fire(fire);
    }

    private static void startClock() {
        if (clock != null && clock.isAlive()) {
            return;
        }
        clock = new Thread(BASS::runClock, "BASS-clock");
        clock.setDaemon(true);
        clock.start();
    }

    /**
     * Every 20 ms each playing stream moves on by the elapsed time's bytes. A stream that runs out
     * of data stalls (STALL 0) and resumes (STALL 1) once the pre-buffer is back; at the end of a
     * finished download it ends (END), and an AUTOFREE stream is then freed.
     */
    private static void runClock() {
        while (true) {
            List<Object[]> fire = new ArrayList<>();
            List<Channel> toFree = new ArrayList<>();
            synchronized (LOCK) {
                if (!initialized) {
                    clock = null;
                    return;
                }
                long now = System.nanoTime();
                for (Channel c : CHANNELS.values()) {
                    long elapsed = now - c.lastTick;
                    c.lastTick = now;
                    if (c.state == BASS_ACTIVE_PLAYING) {
                        c.posCarry += elapsed * (double) BYTES_PER_SECOND / 1e9;
                        long want = ((long) c.posCarry) & ~3L;
                        c.posCarry -= want;
                        long avail = c.available();
                        if (want <= avail) {
                            c.pos += want;
                        } else if (c.downloadDone) {
                            c.pos += avail;
                            end(c, fire, toFree);
                        } else {
                            c.pos += avail & ~3L;
                            c.state = BASS_ACTIVE_STALLED;
                            c.stalledWhilePlaying = true;
                            collect(c, BASS_SYNC_STALL, 0, fire);
                        }
                        if (c.length >= 0 && c.pos >= c.length && c.state == BASS_ACTIVE_PLAYING) {
                            end(c, fire, toFree);
                        }
                    } else if (c.state == BASS_ACTIVE_STALLED) {
                        long avail = c.available();
                        if (avail >= prebufBytes(c) || (c.downloadDone && avail > 0)) {
                            c.state = BASS_ACTIVE_PLAYING;
                            c.posCarry = 0;
                            if (c.stalledWhilePlaying) {
                                c.stalledWhilePlaying = false;
                                collect(c, BASS_SYNC_STALL, 1, fire);
                            }
                        } else if (c.downloadDone) {
                            end(c, fire, toFree);
                        }
                    }
                }
                LOCK.notifyAll();
            }
            fire(fire);
            for (Channel c : toFree) {
                free(c);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void end(Channel c, List<Object[]> fire, List<Channel> toFree) {
        c.state = BASS_ACTIVE_STOPPED;
        c.ended = true;
        collect(c, BASS_SYNC_END, 0, fire);
        if ((c.flags & BASS_STREAM_AUTOFREE) != 0) {
            toFree.add(c);
        }
    }
}
