/*
 * Video podcast entry with final image, url and title, parsed from a JSON array. parseList sends
 * each element through VideoPodcastBuilder.fromJson and then build. Equality and hashing use image
 * and url only, and toString caches its text on first use.
 */
package com.telvenia.radioxdevel.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VideoPodcast implements Serializable
{
  public final String image;
  public final String url;
  public final String title;

  private String cachedString = null;

  public VideoPodcast(String image,
                      String url,
                      String title) {
    this.image = image;
    this.url = url;
    this.title = title;
  }

  /**
   * Keeps array order; an element that is not an object or lacks image or url throws JSONException
   * and no list is returned.
   */
  public static ArrayList<VideoPodcast> parseList(JSONArray jVideoPodcasts) throws JSONException
  {
    ArrayList<VideoPodcast> videoPodcasts = new ArrayList<>();
    for (int i = 0; i < jVideoPodcasts.length(); ++i) {
      JSONObject jVideoPodcast = jVideoPodcasts.getJSONObject(i);
      videoPodcasts.add(VideoPodcastBuilder.fromJson(jVideoPodcast).build());
    }
    return videoPodcasts;
  }

  public static class VideoPodcastBuilder {
    private String image;
    private String url;
    private String title;

    VideoPodcastBuilder(String image, String url) {
      this.image = image;
      this.url = url;
    }

    public static VideoPodcastBuilder of(String image, String url)
    {
      return new VideoPodcastBuilder(image, url);
    }

    /**
     * image and url are required through getString, while title uses optString and is "" when
     * missing.
     */
    public static VideoPodcastBuilder fromJson(JSONObject jVideoPodcast) throws JSONException
    {
      VideoPodcastBuilder builder = VideoPodcastBuilder.of(
              jVideoPodcast.getString("image"), jVideoPodcast.getString("url"))
              .setTitle(jVideoPodcast.optString("title"));
      return builder;
    }

    public VideoPodcastBuilder setTitle(String title) {
      this.title = title;
      return this;
    }

    public VideoPodcast build() {
      return new VideoPodcast(image, url, title);
    }
  }

  /**
   * Two podcasts are equal when image and url both match, with two nulls counting as a match;
   * title is ignored.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    VideoPodcast that = (VideoPodcast) o;

    if (image != null ? !image.equals(that.image) : that.image != null) return false;
    return url != null ? url.equals(that.url) : that.url == null;

  }

  @Override
  public int hashCode() {
    // Combines the same two fields as equals with the usual 31 multiplier and 0 for null, so equal
    // podcasts get equal hashes.
    int result = image != null ? image.hashCode() : 0;
    result = 31 * result + (url != null ? url.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    if (cachedString == null)
      cachedString = "VideoPodcast{"
              + "image='" + image + '\''
              + ", url='" + url + '\''
              + ", title='" + title + '\'' + '}';
    return cachedString;
  }
}
