/*
 * Parses advertising banners from JSON into RadioBanner values, keeping only entries that have
 * both an image url and a link and whose image url is not empty. Builder.parse returns null
 * instead of throwing when either key is missing, and parseBanners drops those results.
 */
package com.telvenia.radioxdevel.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RadioBanner implements Serializable {
    private static final String TAG = RadioBanner.class.getSimpleName();

    public final String imageUrl;
    public final String link;
    public final String googleAdUnitId;
    public final Integer timer;

    private String cachedString;

    public RadioBanner(String imageUrl, String link, String googleAdUnitId, Integer timer) {
        this.imageUrl = imageUrl;
        this.link = link;
        this.googleAdUnitId = googleAdUnitId;
        this.timer = timer;
    }

    public static ArrayList<RadioBanner> parseBanners(JSONObject result) throws JSONException {
        // A missing or non-array "items" gives an empty list.
        JSONArray items = result.optJSONArray("items");
        ArrayList<RadioBanner> bannerArrayList = new ArrayList<>();

        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                // An element that is not an object makes getJSONObject throw and aborts the whole
                // parse, unlike a missing key inside an element, which only drops that banner.
                JSONObject item = items.getJSONObject(i);

                RadioBanner.Builder builder = RadioBanner.Builder.parse(item);

                if (builder != null && !builder.imageUrl.equals("")) { //exclude invalid banners (without image_url)
                    bannerArrayList.add(builder.build());
                }
            }
        }

        return bannerArrayList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RadioBanner that = (RadioBanner) o;
        // Equality and hashing use imageUrl and link only, through the null-tolerant Objects
        // helpers.
        return Objects.equals(imageUrl, that.imageUrl) && Objects.equals(link, that.link);
    }

    @Override
    public int hashCode() {
        return Objects.hash(imageUrl, link);
    }

    @Override
    public String toString() {
        if (this.cachedString == null) {
            this.cachedString = "RadioBanner{" +
                    "imageUrl='" + imageUrl + '\'' +
                    ", link='" + link + '\'' +
                    ", googleAdUnitId='" + googleAdUnitId + '\'' +
                    ", timer='" + timer + '\'' +
                    '}';
        }

        return this.cachedString;
    }

    /**
     * Builder class for RadioBanners, while both image url and link are mandatory.
     */
    public static class Builder {
        private String imageUrl;
        private String link;
        private String googleAdUnitId;
        private Integer timer;

        Builder(String imageUrl, String link) {
            this.imageUrl = imageUrl;
            this.link = link;
        }

        public static Builder of(String imageUrl, String link) {
            return new Builder(imageUrl, link);
        }

        public static Builder parse(JSONObject jsonObject) {
            Builder builder = null;
            try {
                builder = Builder.of(jsonObject.getString("image_url"), jsonObject.getString("link"));
                // optInt gives 0 when "timer" is absent or not a number.
                builder.setTimer(jsonObject.optInt("timer"));
            } catch (JSONException e) {
                Log.e(RadioBanner.TAG, e.toString());
            }

            return builder;
        }

        public Builder setTimer(Integer timer) {
            this.timer = timer;
            return this;
        }

        public RadioBanner build() {
            return new RadioBanner(imageUrl, link, googleAdUnitId, timer);
        }
    }
}
