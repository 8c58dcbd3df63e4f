/*
 * Describes one app channel parsed from JSON: its ids, urls, banner settings and the list of views
 * shown in the app. Builder.parse first turns the "Views" array into RadioView objects through
 * parseViews, then reads the required "MobileAppChannelId" and the optional string keys. The views
 * list is copied both when stored and when read, and channel identity rests on the channel id
 * alone.
 */
package com.telvenia.radioxdevel.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RadioChannel implements Serializable {
    private final ArrayList<RadioView> views;
    public final String mobileAppChannelId;
    public final String mobileAppThemeId;
    public final String name;
    public final String homeUrl;
    public final String bannersUrl;
    public final String bannerTimeout;
    /**
     * Filled from the builder's googleAdUnitId, which parse reads from the "GoogleAdUnitId" key.
     */
    public final String googleAdId;
    public final String oneSignalAppId;
    public final String hashtag;

    private String cachedString;

    public RadioChannel(String mobileAppChannelId, String mobileAppThemeId, String name, String homeUrl, String bannersUrl, String bannerTimeout, String googleAdId, String oneSignalAppId, String hashtag, ArrayList<RadioView> viewList) {
        this.mobileAppChannelId = mobileAppChannelId;
        this.mobileAppThemeId = mobileAppThemeId;
        this.name = name;
        this.homeUrl = homeUrl;
        this.bannersUrl = bannersUrl;
        this.bannerTimeout = bannerTimeout;
        this.googleAdId = googleAdId;
        this.oneSignalAppId = oneSignalAppId;
        this.hashtag = hashtag;
        // The copy keeps the builder's list and this channel's list independent; a null list
        // becomes empty.
        this.views = new ArrayList<>();
        if (viewList != null) {
            this.views.addAll(viewList);
        }
    }

    public static ArrayList<RadioView> parseViews(JSONArray viewArray) throws JSONException {
        ArrayList<RadioView> radioViewArrayList = new ArrayList<>();

        // Views keep array order; each element must be a JSON object, which
        // RadioView.ViewBuilder.fromJson turns into a builder.
        for (int i = 0; i < viewArray.length(); i++) {
            RadioView radioView = RadioView.ViewBuilder.fromJson(viewArray.getJSONObject(i)).build();
            radioViewArrayList.add(radioView);
        }

        return radioViewArrayList;
    }

    public ArrayList<RadioView> getViews() {
        // A fresh copy each call, so callers cannot change the stored views.
        return new ArrayList<>(this.views);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RadioChannel that = (RadioChannel) o;

        // Channels with the same id are equal whatever their other fields. equals and hashCode
        // need a non-null id, which parse ensures because getString throws on a missing key.
        return this.mobileAppChannelId.equals(that.mobileAppChannelId);
    }

    @Override
    public int hashCode() {
        return this.mobileAppChannelId.hashCode();
    }

    @Override
    public String toString() {
        if (this.cachedString == null) {
            this.cachedString = "RadioChannel{" +
                    "mobileAppChannelId='" + mobileAppChannelId + '\'' +
                    ", mobileAppThemeId='" + mobileAppThemeId + '\'' +
                    ", name='" + name + '\'' +
                    ", homeUrl='" + homeUrl + '\'' +
                    ", bannersUrl='" + bannersUrl + '\'' +
                    ", bannerTimeout='" + bannerTimeout + '\'' +
                    ", googleAdId='" + googleAdId + '\'' +
                    ", oneSignalAppId='" + oneSignalAppId + '\'' +
                    ", hashtag='" + hashtag + '\'' +
                    ", radioViewList=" + views +
                    '}';
        }

        return this.cachedString;
    }

    /**
     * Builder class for RadioChannels, where the channel id is mandatory.
     */
    public static class Builder {
        private String mobileAppChannelId;
        private String mobileAppThemeId;
        private String name;
        private String homeUrl;
        private String bannersUrl;
        private String bannerTimeout;
        private String googleAdUnitId;
        private String oneSignalAppId;
        private String hashtag;
        private ArrayList<RadioView> views;

        Builder(String mobileAppChannelId) {
            this.mobileAppChannelId = mobileAppChannelId;
        }

        public static Builder of(String mobileAppChannelId) {
            return new Builder(mobileAppChannelId);
        }

        public static Builder parse(JSONObject jsonObject) throws JSONException {
            // Views are parsed first, so a missing "Views" array or a bad view fails the whole
            // parse with a JSONException before the id is even read.
            ArrayList<RadioView> radioViewList = RadioChannel.parseViews(jsonObject.getJSONArray("Views"));

            Builder builder = Builder.of(jsonObject.getString("MobileAppChannelId"));
            // Optional keys use optString, giving "" when absent; the JSON spells the hashtag key
            // "HashTag" with a capital T.
            builder.setMobileAppThemeId(jsonObject.optString("MobileAppThemeId"));
            builder.setName(jsonObject.optString("Name"));
            builder.setHomeUrl(jsonObject.optString("HomeUrl"));
            builder.setBannersUrl(jsonObject.optString("BannersUrl"));
            builder.setBannerTimeout(jsonObject.optString("BannerTimeout"));
            builder.setGoogleAdUnitId(jsonObject.optString("GoogleAdUnitId"));
            builder.setOneSignalAppId(jsonObject.optString("OneSignalAppId"));
            builder.setHashtag(jsonObject.optString("HashTag"));
            builder.setViews(radioViewList);

            return builder;
        }

        public Builder setBannerTimeout(String bannerTimeout) {
            this.bannerTimeout = bannerTimeout;
            return this;
        }

        public Builder setBannersUrl(String bannersUrl) {
            this.bannersUrl = bannersUrl;
            return this;
        }

        public Builder setGoogleAdUnitId(String googleAdUnitId) {
            this.googleAdUnitId = googleAdUnitId;
            return this;
        }

        public Builder setHashtag(String hashtag) {
            this.hashtag = hashtag;
            return this;
        }

        public Builder setHomeUrl(String homeUrl) {
            this.homeUrl = homeUrl;
            return this;
        }

        public Builder setMobileAppThemeId(String mobileAppThemeId) {
            this.mobileAppThemeId = mobileAppThemeId;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setOneSignalAppId(String oneSignalAppId) {
            this.oneSignalAppId = oneSignalAppId;
            return this;
        }

        public Builder setViews(ArrayList<RadioView> views) {
            this.views = views;
            return this;
        }

        public RadioChannel build() {
            return new RadioChannel(mobileAppChannelId, mobileAppThemeId, name, homeUrl, bannersUrl, bannerTimeout, googleAdUnitId, oneSignalAppId, hashtag, views);
        }
    }
}
