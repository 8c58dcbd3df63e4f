/*
 * Models podcast episodes parsed from JSON or derived from a Song, and groups them by key.
 * parsePodcastMap reads the "items" object, whose keys each map to an array that parsePodcasts
 * turns into a list through Builder.parse, and a TreeMap sorts those keys. Most builder setters
 * turn the literal text "null" into an empty string, and the optional "videos" array is parsed by
 * VideoPodcast.parseList. The videos list is copied on the way in and on the way out, so no caller
 * shares the stored list. Equality uses title and media.
 */
package com.telvenia.radioxdevel.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Podcast implements Serializable {
    public final String title;
    public final String subTitle;
    public final String shortDescription;
    public final String description;
    public final String media;
    public final String link;
    public final String thumbnail;
    public final String image;
    public final String categoryImage;
    public final String type;
    /**
     * Set only through Builder.fromSource; Builder.parse leaves it null.
     */
    public final Song source;
    private final ArrayList<VideoPodcast> videos;

    private String cachedString;

    public Podcast(String title, String subTitle, String shortDescription, String description, String media, String link, String thumbnail, String image, String categoryImage, String type, ArrayList<VideoPodcast> videoPodcastList, Song source) {
        this.title = title;
        this.subTitle = subTitle;
        this.shortDescription = shortDescription;
        this.description = description;
        this.media = media;
        this.link = link;
        this.thumbnail = thumbnail;
        this.image = image;
        this.categoryImage = categoryImage;
        this.type = type;
        // Copying means a list changed later by whoever passed it in, such as the builder, leaves
        // this podcast unchanged; a null list becomes empty.
        this.videos = new ArrayList<>();
        if (videoPodcastList != null) {
            this.videos.addAll(videoPodcastList);
        }
        this.source = source;
    }

    public static ArrayList<Podcast> parsePodcasts(JSONArray podcasts) throws JSONException {
        ArrayList<Podcast> podcastList = new ArrayList<>();

        for (int i = 0; i < podcasts.length(); i++) {
            JSONObject podcastObject = podcasts.getJSONObject(i);
            podcastList.add(Builder.parse(podcastObject).build());
        }

        return podcastList;
    }

    public static TreeMap<String, ArrayList<Podcast>> parsePodcastMap(JSONObject result) throws JSONException {
        TreeMap<String, ArrayList<Podcast>> podcastMap = new TreeMap<>();

        // getJSONObject throws a JSONException when "items" is missing, and getJSONArray does the
        // same for any key whose value is not an array.
        JSONObject podcastObject = result.getJSONObject("items");

        Iterator<String> keys = podcastObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            podcastMap.put(key, parsePodcasts(podcastObject.getJSONArray(key)));
        }

        return podcastMap;
    }

    /**
     * A fresh copy each call, so callers may modify it without touching the podcast.
     */
    public ArrayList<VideoPodcast> getVideos() {
        return new ArrayList<>(this.videos);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Podcast podcast = (Podcast) o;

        // Two podcasts match on title and media alone, nulls matching nulls, and hashCode folds
        // the same two fields, so equal podcasts hash alike.
        return (this.title != null ? this.title.equals(podcast.title) : podcast.title == null) && (this.media != null ? this.media.equals(podcast.media) : podcast.media == null);
    }

    @Override
    public int hashCode() {
        int result = (this.title != null ? this.title.hashCode() : 0);
        result = 31 * result + (this.media != null ? this.media.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        if (this.cachedString == null) {
            this.cachedString = "Podcast{" +
                    "title='" + title + '\'' +
                    ", subTitle='" + subTitle + '\'' +
                    ", shortDescription='" + shortDescription + '\'' +
                    ", description='" + description + '\'' +
                    ", media='" + media + '\'' +
                    ", link='" + link + '\'' +
                    ", thumbnail='" + thumbnail + '\'' +
                    ", image='" + image + '\'' +
                    ", categoryImage='" + categoryImage + '\'' +
                    ", type='" + type + '\'' +
                    ", videoPodcastList='" + videos + '\'' +
                    ", sourceSong='" + source + '\'' +
                    '}';
        }

        return this.cachedString;
    }

    /**
     * Builder class for Podcasts, where both title and media are mandatory.
     */
    public static class Builder {
        private String title;
        private String subTitle;
        private String shortDescription;
        private String description;
        private String media;
        private String link;
        private String thumbnail;
        private String image;
        private String categoryImage;
        private String type;
        private Song source;
        private ArrayList<VideoPodcast> videos;

        Builder(String title, String media) {
            this.title = title;
            this.media = media;
        }

        public static Builder of(String title, String media) {
            return new Builder(title, media);
        }

        public static Builder fromSource(Song source) {
            // The title joins artist and song title, e.g. artist "A" and title "B" give "A - B";
            // the song's image fills thumbnail, image and categoryImage. setImage and
            // setCategoryImage call equals on their argument, so source.image must not be null.
            Builder builder = Builder.of(source.artist + " - " + source.title, source.media);
            builder.setThumbnail(source.image);
            builder.setImage(source.image);
            builder.setCategoryImage(source.image);
            builder.setSource(source);

            return builder;
        }

        public static Builder parse(JSONObject jsonObject) throws JSONException {
            Builder builder = Builder.of(jsonObject.optString("title"), jsonObject.optString("media"));
            builder.setLink(jsonObject.optString("link"));
            builder.setSubtitle(jsonObject.optString("subtitle"));
            builder.setShortDescription(jsonObject.optString("short_description"));
            builder.setDescription(jsonObject.optString("description"));
            builder.setThumbnail(jsonObject.optString("thumbnail"));
            builder.setImage(jsonObject.optString("image"));
            builder.setCategoryImage(jsonObject.optString("categoryImage"));
            builder.setType(jsonObject.optString("type"));

            // Without a "videos" array the builder's list stays null, which the constructor turns
            // into an empty list.
            JSONArray videosArray = jsonObject.optJSONArray("videos");
            if (videosArray != null) {
                ArrayList<VideoPodcast> videoList = VideoPodcast.parseList(videosArray);
                builder.setVideos(videoList);
            }

            return builder;
        }

        public Builder setCategoryImage(String categoryImage) {
            // optString renders a JSON null as the text "null", which this maps to an empty
            // string; a null argument throws a NullPointerException here.
            this.categoryImage = categoryImage.equals("null") ? "" : categoryImage;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description.equals("null") ? "" : description;
            return this;
        }

        public Builder setImage(String image) {
            this.image = image.equals("null") ? "" : image;
            return this;
        }

        public Builder setLink(String link) {
            this.link = link.equals("null") ? "" : link;
            return this;
        }

        public Builder setShortDescription(String shortDescription) {
            this.shortDescription = shortDescription.equals("null") ? "" : shortDescription;
            return this;
        }

        public Builder setSource(Song source) {
            this.source = source;
            return this;
        }

        public Builder setSubtitle(String subtitle) {
            // Comparing from the "null" literal's side tolerates a null argument, which is then
            // stored as null.
            this.subTitle = "null".equals(subtitle) ? "" : subtitle;
            return this;
        }

        public Builder setThumbnail(String thumbnail) {
            this.thumbnail = "null".equals(thumbnail) ? "" : thumbnail;
            return this;
        }

        public Builder setType(String type) {
            this.type = type.equals("null") ? "" : type;
            return this;
        }

        public Builder setVideos(ArrayList<VideoPodcast> videos) {
            this.videos = videos;
            return this;
        }

        public Podcast build() {
            return new Podcast(title, subTitle, shortDescription, description, media, link, thumbnail, image, categoryImage, type, videos, source);
        }
    }
}
