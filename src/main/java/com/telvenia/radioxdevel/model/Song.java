/*
 * Song record with final public fields, built from several JSON layouts and used for the favorites
 * list. Parsing enters through parseCharts, parseSongs, parseItems, parseResults and
 * fromJson/fromJsonVariant. These mostly go through SongBuilder's JSON factories and chained
 * setters, and build then calls the constructor. Identity is artist plus title only. The favorites
 * methods rely on that through contains and remove on the list held by RadioTelveniaApplication,
 * saving it back with setFavoriteSongs after each change.
 */
package com.telvenia.radioxdevel.model;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vendor.text.string.util.TextNormalizer;

public final class Song implements Serializable
{
  private final static String TAG = Song.class.getSimpleName();
  public final String artist;
  public final String title;
  public final String label;
  public final String radioDate;
  public final String artistPhotoUrl;
  public final String trackViewUrl;
  public final String previewUrl;
  public final String album;
  public final String coverUrl;
  public final String curPosition;
  public final Boolean success;
  public final String cover;
  public final String trendImage;
  public final String curPos;
  public final String score;
  public final String position;
  public final String trend;
  public final String image;
  public final String media;
  public final String movements;
  public final String performers;

  /**
   * Filled lazily by toString and then reused; reuse holds because every field it reads is final
   * and cannot change after construction.
   */
  private String cachedString = null;

  /**
   * Stores every argument as given except coverUrl, which falls back to artistPhotoUrl when it is
   * null, empty or the text "null", and to "" when artistPhotoUrl is also null. For example
   * coverUrl "null" with artistPhotoUrl "p.jpg" yields coverUrl "p.jpg"; since fromResultJson
   * passes small artwork as the photo, a missing artworkLarge falls back to it.
   */
  public Song(String artist,
              String title,

              String label,
              String radioDate,
              String artistPhotoUrl,
              String trackViewUrl,
              String previewUrl,
              String album,
              String coverUrl,
              String curPosition,

              Boolean success,
              String cover,
              String trendImage,
              String curPos,
              String score,
              String position,
              String trend,
              String image,
              String media,
              String movements,
              String performers) {

    this.artist = artist;
    this.title = title;
    this.label = label;
    this.radioDate = radioDate;
    this.artistPhotoUrl = artistPhotoUrl;
    this.trackViewUrl = trackViewUrl;
    this.previewUrl = previewUrl;
    this.album = album;
    if (coverUrl != null && !coverUrl.equals("null") && !coverUrl.equals("")) {
      this.coverUrl = coverUrl;
    } else if (artistPhotoUrl != null){
      this.coverUrl = artistPhotoUrl;
    } else {
      this.coverUrl = "";
    }
    this.curPosition = curPosition;
    this.success = success;
    this.cover = cover;
    this.trendImage = trendImage;
    this.curPos = curPos;
    this.score = score;
    this.position = position;
    this.trend = trend;
    this.image = image;
    this.media = media;
    this.movements = movements;
    this.performers = performers;
  }

  /**
   * Collects field values for a Song: of fixes artist and title, each setter stores one value and
   * returns the builder for chaining, and anything never set reaches the constructor as null. No
   * setter exists for cover, trendImage, curPos or score, so songs built here carry null in them.
   */
  public static class SongBuilder {
    private String artist;
    private String title;
    private String label;
    private String radioDate;
    private String artistPhotoUrl;
    private String trackViewUrl;
    private String previewUrl;
    private String album;
    private String coverUrl;
    private String curPosition;
    private Boolean success;
    private String cover;
    private String trendImage;
    private String curPos;
    private String score;
    private String position;
    private String trend;
    private String image;
    private String media;
    private String movements;
    private String performers;

    SongBuilder(String artist, String title) {
      this.artist = artist;
      this.title = title;
    }

    public static SongBuilder of(String artist, String title)
    {
      return new SongBuilder(artist, title);
    }

    /**
     * Reads one chart entry: artist and title are required and throw JSONException when absent,
     * while position, trend, image and media use optString and become "" when missing.
     */
    private static SongBuilder fromChartJson(JSONObject song) throws JSONException
    {
      SongBuilder builder = of(song.getString("artist"), song.getString("title"))
              .setPosition(song.optString("position"))
              .setTrend(song.optString("trend"))
              .setImage(song.optString("image"))
              .setMedia(song.optString("media"));
      return builder;
    }

    /**
     * Reads a response in three parts: artist and title from the "request" object, track, preview,
     * album and cover URLs from the "song" object, and success, label, radio date and artist photo
     * from the top level. Both nested objects are required, so a missing one throws JSONException.
     */
    private static SongBuilder fromRequestJson(JSONObject songJson) throws JSONException
    {
        JSONObject song = songJson.getJSONObject("song");
        JSONObject request = songJson.getJSONObject("request");

        SongBuilder builder = of(request.getString("artist"), request.getString("title"))
                .setTrackViewUrl(song.optString("trackviewurl"))
                .setPreviewUrl(song.optString("previewurl"))
                .setAlbum(song.optString("album"))
                .setCoverUrl(song.optString("coverurl"))
                .setSuccess(songJson.optBoolean("success"))
                .setLabel(songJson.optString("label"))
                .setRadioDate(songJson.optString("radiodate"))
                .setArtistPhotoUrl(songJson.optString("artistphotourl"));

        JSONObject chartsJson = songJson.optJSONObject("charts");

        // "earone" or "weekly" may be missing
        if (chartsJson != null)
          try {
          // When either nested object is absent, the next optJSONObject or optString call throws
          // NullPointerException, which is logged; curPosition stays null and the builder is still
          // returned.
          JSONObject earone = chartsJson.optJSONObject("earone");
          JSONObject weekly = earone.optJSONObject("weekly");
          builder.setCurPosition(weekly.optString("curposition"));
        } catch (NullPointerException e) {
          Log.e(TAG, e.toString());
        }
        return builder;
    }

    /**
     * Reads a "result" wrapper: large artwork becomes the cover URL and small artwork the artist
     * photo, the "movimenti" and "interpreti" keys fill movements and performers, and success is
     * read from the outer object, not the nested one.
     */
    private static SongBuilder fromResultJson(JSONObject result) throws JSONException
    {
      JSONObject song = result.getJSONObject("result");
      SongBuilder builder = of(song.getString("artist"), song.getString("title"))
              .setCoverUrl(song.optString("artworkLarge"))
              .setArtistPhotoUrl(song.optString("artworkSmall"))
              .setAlbum(song.optString("album"))
              .setLabel(song.optString("label"))
              .setMovements(song.optString("movimenti"))
              .setPerformers(song.optString("interpreti"))
              .setRadioDate(song.optString("radiodate"))
              .setSuccess(result.optBoolean("success"));

      return builder;
    }

    public SongBuilder setAlbum(String album) {
      this.album = album;
      return this;
    }

    public SongBuilder setArtistPhotoUrl(String artistPhotoUrl) {
      // Maps the text "null", which optString returns for a JSON null value, to "" so the
      // constructor's cover fallback sees an empty value.
      this.artistPhotoUrl = artistPhotoUrl.equals("null") ? "" : artistPhotoUrl;
      return this;
    }

    public SongBuilder setCoverUrl(String coverUrl) {
      this.coverUrl = coverUrl;
      return this;
    }

    public SongBuilder setCurPosition(String curPosition) {
      this.curPosition = curPosition;
      return this;
    }

    public SongBuilder setImage(String image) {
      this.image = image;
      return this;
    }

    public SongBuilder setLabel(String label) {
      this.label = label;
      return this;
    }

    public SongBuilder setMedia(String media) {
      // Same "null" to "" mapping as setArtistPhotoUrl.
      this.media = media.equals("null") ? "" : media;
      return this;
    }

    public SongBuilder setMovements(String movements) {
      this.movements = movements;
      return this;
    }

    public SongBuilder setPerformers(String performers) {
      this.performers = performers;
      return this;
    }

    public SongBuilder setPosition(String position) {
      this.position = position;
      return this;
    }

    public SongBuilder setPreviewUrl(String previewUrl) {
      this.previewUrl = previewUrl;
      return this;
    }

    public SongBuilder setRadioDate(String radioDate) {
      this.radioDate = radioDate;
      return this;
    }

    public SongBuilder setSuccess(Boolean success) {
      this.success = success;
      return this;
    }

    public SongBuilder setTrackViewUrl(String trackViewUrl) {
      this.trackViewUrl = trackViewUrl;
      return this;
    }

    public SongBuilder setTrend(String trend) {
      this.trend = trend;
      return this;
    }

    public Song build() {
      return new Song(
              artist, title, label, radioDate, artistPhotoUrl, trackViewUrl,
              previewUrl, album, coverUrl, curPosition, success, cover, trendImage,
              curPos, score, position, trend, image, media, movements, performers);
    }
  }

  /**
   * Builds one Song per array element in order through fromChartJson; an element that is not an
   * object or lacks artist or title aborts the whole list with JSONException.
   */
  private static ArrayList<Song> parseSongList(JSONArray playlist) throws JSONException
  {
    ArrayList<Song> songList = new ArrayList<>();
    for (int i = 0; i < playlist.length(); i++) {
      JSONObject song = playlist.getJSONObject(i);
      Song s = SongBuilder.fromChartJson(song).build();
      songList.add(s);
    }
    return songList;
  }

  public static TreeMap<String, ArrayList<Song>> parseCharts(JSONObject songJson) throws JSONException
  {
    // TreeMap keeps chart names sorted, so iteration is alphabetical rather than in JSON order.
    // "charts" wins over "result", keys whose value is not an array are skipped, and with neither
    // wrapper present the map comes back empty.
    TreeMap<String, ArrayList<Song>> songMap = new TreeMap<>();
    // Charts are keyed by chart name, under "charts" or else under "result"
    JSONObject jsonChart = songJson.optJSONObject("charts");
    if (jsonChart == null) jsonChart = songJson.optJSONObject("result");
    if (jsonChart != null) {
      Iterator<String> it = jsonChart.keys();
      while (it.hasNext()) {
        String chartName = it.next();
        JSONArray jsonSongs = jsonChart.optJSONArray(chartName);
        if (jsonSongs != null) {
          songMap.put(chartName, parseSongList(jsonSongs));
        }
      }
    }
    return songMap;
  }

  public static Song fromJson(JSONObject songJson) throws JSONException
  {
    // Request-style layout; see fromRequestJson.
    return fromJsonVariant(songJson, false);
  }

  /**
   * false selects the request layout and true the "result" wrapper layout; result must not be
   * null, since it is unboxed in the test.
   */
  public static Song fromJsonVariant(JSONObject jsonSong, Boolean result) throws JSONException
  {
    SongBuilder builder;
    if (!result)
      builder = SongBuilder.fromRequestJson(jsonSong);
    else builder = SongBuilder.fromResultJson(jsonSong);
    if (builder == null)
      return null;
    return builder.build();
  }

  public static ArrayList<Song> parseSongs(JSONObject stationJson) throws JSONException
  {
    ArrayList<Song> songs = new ArrayList<>();
    // An "items" array takes precedence over a "result" array; with neither, the empty list is
    // returned.
    if (stationJson.optJSONArray("items") != null) {
      songs = parseItems(stationJson);
    } else if (stationJson.optJSONArray("result") != null) {
      songs = parseResults(stationJson);
    }
    return songs;
  }

  public static ArrayList<Song> parseItems(JSONObject stationJson) throws JSONException
  {
    JSONArray items = stationJson.getJSONArray("items");
    ArrayList<Song> songs = new ArrayList<>();
    for (int i = 0; i < items.length(); ++i) {
      JSONObject item = items.getJSONObject(i);
      String artistTitle = item.getString("title");
      // Expects "Artist - Title"; an entry without the separator is skipped. For example, "A - B"
      // gives idx 1, artist "A" and title "B".
      int idx = artistTitle.indexOf(" - ", 0);
      if (idx < 0) {
        continue;
      }
      // Both halves go through TextNormalizer, and an entry whose artist equals "Unknown" after
      // normalization is dropped, so the list can be shorter than items.
      String artistStr = TextNormalizer.normalize(artistTitle.substring(0, idx));
      String titleStr = TextNormalizer.normalize(artistTitle.substring(idx + 3, artistTitle.length()));
      if (!artistStr.equals("Unknown")) {
        songs.add(SongBuilder.of(artistStr, titleStr).build());
      }
    }
    return songs;
  }

  public static ArrayList<Song> parseResults(JSONObject stationJson) throws JSONException
  {
    JSONArray results = stationJson.getJSONArray("result");
    ArrayList<Song> songs = new ArrayList<>();
    // Collects at most five songs, counting only entries whose earoneSongId is neither empty nor
    // the text "null"; skipped entries do not use up the limit. For example ids "", "12", "null",
    // "7" give two songs, from the second and fourth entries.
    int i = 0, cnt = 0;
    while (i < results.length() && cnt < 5) {
      JSONObject result = results.getJSONObject(i);
      String id = result.optString("earoneSongId");
      if (!id.equals("") && !id.equals("null")) {
        String artist = result.optString("artist");
        String title = result.optString("title");
        // Only artist, title and cover URL come from the entry; success comes from the top-level
        // object, so every song from one call shares it.
        SongBuilder builder = SongBuilder.of(artist, title)
                .setCoverUrl(result.optString("artworkLarge"))
                .setSuccess(stationJson.optBoolean("success"));
        songs.add(builder.build());
        cnt += 1;
      }
      i += 1;
    }
    return songs;
  }

  /**
   * Passes a null index, which appends at the end of the favorites list.
   */
  public Boolean addToFavorites(Context context) {
    return addToFavoritesAt(context, null);
  }

  /**
   * Mutates the shared list returned by RadioTelveniaApplication and then persists it through
   * setFavoriteSongs. A null atIndex appends. An index outside 0..size throws
   * IndexOutOfBoundsException, and in that case nothing is logged or saved.
   */
  public Boolean addToFavoritesAt(Context context, Integer atIndex) {
    Log.d(TAG, "addToFavoriteList 1 " + title);
    ArrayList<Song> songs = RadioTelveniaApplication.getFavoriteSongs();

    RadioResult radioResult = RadioTelveniaApplication.getRadioResult();
    // Refuses the song when its artist and title match the device name and slogan of the current
    // RadioResult, or when an equal song with the same artist and title is already listed; nothing
    // is saved in either case.
    if ((artist.equals(radioResult.getNameOnDevice()) && title.equals(radioResult.getSlogan()))
            || songs.contains(this)) {
      Log.d(TAG, "addToFavoriteList 3 " + title);
      return false;
    } else {
      Log.d(TAG, "addToFavoriteList 2 " + title);
      Bundle bundle = new Bundle();
      bundle.putString("title", title);
      bundle.putString("artist", artist);
      bundle.putString("song", artist + " " + title);
      // The Firebase event carries title, artist and both joined by a space, and is sent before
      // the list changes.
      RadioTelveniaApplication.logFirebaseEvent("ONAIR_add_favorite", bundle);
      if (atIndex != null) {
        songs.add(atIndex, this);
      } else {
        songs.add(this);
      }
      // Persists the whole list, including this insert, through the application.
      RadioTelveniaApplication.setFavoriteSongs(songs, context);
      return true;
    }
  }

  /**
   * Equality uses only artist and title, so songs that differ in cover, label or chart data
   * compare equal; favorites lookups depend on this, and hashCode hashes the same two fields.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Song song = (Song) o;

    return Objects.equals(artist, song.artist) && Objects.equals(title, song.title);
  }

  /**
   * Checks membership by artist and title in the application's favorites list.
   */
  public Boolean isFavorite() {
    ArrayList<Song> songs = RadioTelveniaApplication.getFavoriteSongs();
    return songs.contains(this);
  }

  @Override
  public int hashCode() {
    return Objects.hash(artist, title);
  }

  /**
   * Removes the first entry equal by artist and title and saves the list; returns false without
   * saving when none matches.
   */
  public Boolean removeFromFavorites(Context context) {
    Log.d(TAG, "removeFromFavoriteList 1 " + title);
    ArrayList<Song> songs = RadioTelveniaApplication.getFavoriteSongs();
    if (songs.contains(this)) {
      Log.d(TAG, "removeFromFavoriteList 2 " + title);
      songs.remove(this);
      RadioTelveniaApplication.setFavoriteSongs(songs, context);
      return true;

    } else {
      Log.d(TAG, "removeFromFavoriteList 3 " + title);
      return false;
    }
  }

  /**
   * Built once on the first call and then returned from cachedString; movements and performers are
   * not part of the text.
   */
  @Override
  public String toString() {
    if (cachedString == null)
      cachedString = "Song{"
              + "artist='" + artist + '\'' +
              ", title='" + title + '\'' +
              ", label='" + label + '\'' +
              ", radiodate='" + radioDate + '\'' +
              ", artistPhotoUrl='" + artistPhotoUrl + '\'' +
              ", trackviewurl='" + trackViewUrl + '\'' +
              ", previewurl='" + previewUrl + '\'' +
              ", album='" + album + '\'' +
              ", coverurl='" + coverUrl + '\'' +
              ", curPosition='" + curPosition + '\'' +
              ", success=" + success +
              ", cover='" + cover + '\'' +
              ", trendimage='" + trendImage + '\'' +
              ", curpos='" + curPos + '\'' +
              ", score='" + score + '\'' +
              ", position='" + position + '\'' +
              ", trend='" + trend + '\'' +
              ", image='" + image + '\'' +
              ", media='" + media + '\'' + '}';
    return cachedString;
  }
}
