package com.telvenia.radioxdevel.utils;

import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.RadioView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the addresses of the station server: config, wasKey, streams, song info and search,
 * short links and share keys. The server address is the string resource station_server_url;
 * every query value is URL-encoded.
 */
public class UrlBuilder {

    private static String serverUrl() {
        return RadioTelveniaApplication.getInstance().getString(R.string.station_server_url);
    }

    private static String encode(String value) {
        try {
            // A null value is sent as empty, for example "artist=".
            return URLEncoder.encode(value != null ? value : "", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this is not expected to be thrown.
            throw new IllegalStateException(e);
        }
    }

    public static String radioResultUrl(String appId) {
        return serverUrl() + "/api/config?app=" + encode(appId);
    }

    public static String wasKeyUrl() {
        return serverUrl() + "/api/waskey";
    }

    /**
     * The view's stream URL; for a view with Was set, the current wasKey is added as the query
     * parameter "waskey".
     */
    public static String getStreamUrl(RadioView view) {
        String url = view.streamUrl;
        if (view.was) {
            // Keeps existing parameters: "/live" becomes "/live?waskey=K" and "/live?a=1" becomes
            // "/live?a=1&waskey=K".
            url += (url.contains("?") ? "&" : "?") + "waskey=" + encode(RadioTelveniaApplication.wasKey);
        }
        return url;
    }

    public static String getSongInfoUrl(String artist, String title) {
        return serverUrl() + "/api/songinfo?artist=" + encode(artist) + "&title=" + encode(title);
    }

    public static String buildSongInfoUrl(String artist, String title) {
        // Gives the same URL as getSongInfoUrl.
        return getSongInfoUrl(artist, title);
    }

    /**
     * A cover search; the reply has the shape of a song-info reply.
     */
    public static String buildSearchUrl(String artist, String title) {
        return serverUrl() + "/api/search?artist=" + encode(artist) + "&title=" + encode(title);
    }

    /**
     * The key is Base64 text (with + / = and line breaks), so it is URL-encoded whole.
     */
    public static String getShortenerUrl(String key) {
        return serverUrl() + "/api/shorten?key=" + encode(key);
    }

    /**
     * The text the shortener resolves to a share page of the song: a query of station, artist,
     * title and cover. Example: ("429", "A & B", "T", "") gives "station=429&artist=A+%26+B&title=T&cover=".
     */
    public static String buildShareKey(String stationId, String artist, String title, String cover) {
        return "station=" + encode(stationId) + "&artist=" + encode(artist)
                + "&title=" + encode(title) + "&cover=" + encode(cover);
    }
}
