/*
 * Describes one view of the app, such as a station screen, parsed from a JSON view object together
 * with its list of social links. ViewBuilder.fromJson turns each key into a setter call,
 * converting 0/1 integer flags to Booleans and the text "null" to an empty string for three
 * fields. build() then hands everything to the constructor, which copies the social list. At run
 * time the object fills caches on demand: three image wrappers fetched from their URLs, the first
 * matching link per social network, and the toString text. Identity is the view id alone.
 */
package com.telvenia.radioxdevel.model;

import android.graphics.Bitmap;
import android.util.Log;

import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.utils.AppUtils;
import com.telvenia.radioxdevel.utils.BitmapDataObject;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RadioView implements Serializable {
    private static final String TAG = RadioView.class.getSimpleName();
    /**
     * Sole key for equals and hashCode; fromJson requires it through getString.
     */
    public final String mobileAppViewId;
    public final String mobileAppThemeId;
    public final String viewType;
    public final String viewTitle;
    public final String streamUrl;
    public final String iconUrl;
    /**
     * Not null when built by fromJson, because setClaim has already turned the text "null" into
     * "", and getClaim treats "" as a request for the application slogan.
     */
    public final String claim;
    public final String defaultImageUrl;
    public final String defaultCoverImageUrl;
    public final String url;
    public final String layoutType;
    public final String content;
    public final String planningUrl;
    public final String customTags;
    public final String newsScrollerUrl;
    public final String metadataProvider;

    /**
     * The four flags come from integers in the JSON: any non-zero value is true, and a missing or
     * non-numeric key is false.
     */
    public final Boolean metadataEnabled;
    public final Boolean searchCoverEnabled;
    public final Boolean was;
    public final Boolean hideThumbnail;

    /**
     * Private copy filled by the constructor; getSocials only ever hands out copies of it.
     */
    private final ArrayList<RadioSocial> socials;

    /**
     * Image wrappers filled on first request by the matching getter and kept for the object's
     * lifetime.
     */
    private BitmapDataObject radioBgBitmap;
    private BitmapDataObject radioCoverBitmap;
    private BitmapDataObject radioIconBitmap;

    /**
     * Caches for the first matching link per network. Null means either not looked up yet or no
     * match, so a view lacking that network rescans the list on every call.
     */
    private String facebookUrl;
    private String tiktokUrl;
    private String instagramUrl;
    private String twitterUrl;
    private String youtubeUrl;

    private String cachedToString;

    public static class ViewBuilder {
        private String mobileAppViewId;
        private String mobileAppThemeId;
        private String viewType;
        private String viewTitle;
        private String streamUrl;
        private String iconUrl;
        private String claim;
        private String defaultImageUrl;
        private String defaultCoverImageUrl;
        private String url;
        private String layoutType;
        private String content;
        private String planningUrl;
        private String newsScrollerUrl;
        private String customTags;
        private String metadataProvider;
        private Boolean metadataEnabled;
        private Boolean searchCoverEnabled;
        private Boolean was;
        private Boolean hideThumbnail;

        private ArrayList<RadioSocial> socials;

        /**
         * Package-private, so code outside this package starts from forViewId or fromJson.
         */
        ViewBuilder(String mobileAppViewId) {
            this.mobileAppViewId = mobileAppViewId;
        }

        public static ViewBuilder forViewId(String mobileAppViewId) {
            return new ViewBuilder(mobileAppViewId);
        }

        /**
         * Only MobileAppViewId is required; any other missing key gives "" for strings and false
         * for flags. Socials is used only when it is a JSON array. Otherwise the builder's list
         * stays null, and the constructor turns that into an empty list.
         */
        public static ViewBuilder fromJson(JSONObject json) throws JSONException {
            ViewBuilder builder = ViewBuilder.forViewId(json.getString("MobileAppViewId"));

            builder.setMobileAppThemeId(json.optString("MobileAppThemeId"));
            builder.setViewType(json.optString("ViewType"));
            builder.setViewTitle(json.optString("ViewTitle"));
            builder.setStreamUrl(json.optString("StreamUrl"));
            builder.setIconUrl(json.optString("IconUrl"));
            builder.setClaim(json.optString("Claim"));
            builder.setDefaultImageUrl(json.optString("DefaultImageUrl"));
            builder.setDefaultCoverImageUrl(json.optString("DefaultCoverImageUrl"));
            builder.setUrl(json.optString("Url"));
            builder.setLayoutType(json.optString("LayoutType"));
            builder.setContent(json.optString("Content"));
            builder.setPlanningUrl(json.optString("PlanningUrl"));
            builder.setNewsScrollerUrl(json.optString("NewsScrollerUrl"));
            builder.setCustomTags(json.optString("CustomTags"));
            builder.setMetadataProvider(json.optString("MetadataProvider"));
            builder.setMetadataEnabled(json.optInt("MetadataEnabled"));
            builder.setSearchCoverEnabled(json.optInt("SearchCoverEnabled"));
            builder.setWas(json.optInt("Was"));
            builder.setHideThumbnail(json.optInt("HideThumbnail"));

            JSONArray socials = json.optJSONArray("Socials");
            if (socials != null) {
                builder.setSocials(RadioView.parseSocials(socials));
            }

            return builder;
        }

        public RadioView build() {
            return new RadioView(mobileAppViewId, mobileAppThemeId, viewType, viewTitle, streamUrl, iconUrl,
                    claim, defaultImageUrl, defaultCoverImageUrl, url, layoutType, content, planningUrl, newsScrollerUrl, customTags, metadataProvider, metadataEnabled,
                    searchCoverEnabled, was, hideThumbnail, socials
            );
        }

        /**
         * Calls equals on its argument, so the argument must not be null. The text "null", which
         * is how a JSON null arrives through optString, becomes "" so that getClaim falls back to
         * the slogan.
         */
        public ViewBuilder setClaim(String claim) {
            if (claim.equals("null")) {
                claim = "";
            }
            this.claim = claim;
            return this;
        }

        public ViewBuilder setContent(String content) {
            this.content = content;
            return this;
        }

        public ViewBuilder setCustomTags(String customTags) {
            this.customTags = customTags;
            return this;
        }

        public ViewBuilder setDefaultCoverImageUrl(String defaultCoverImageUrl) {
            this.defaultCoverImageUrl = defaultCoverImageUrl;
            return this;
        }

        public ViewBuilder setDefaultImageUrl(String defaultImageUrl) {
            this.defaultImageUrl = defaultImageUrl;
            return this;
        }

        public ViewBuilder setHideThumbnail(int hideThumbnail) {
            this.hideThumbnail = hideThumbnail != 0;
            return this;
        }

        public ViewBuilder setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
            return this;
        }

        public ViewBuilder setLayoutType(String layoutType) {
            this.layoutType = layoutType;
            return this;
        }

        public ViewBuilder setMetadataEnabled(int metadataEnabled) {
            // Any non-zero input counts as enabled, e.g. 1 or 2 gives true and 0 gives false.
            this.metadataEnabled = metadataEnabled != 0;

            Log.d(TAG, "addMetadataEnabled " + metadataEnabled);
            return this;
        }

        public ViewBuilder setMetadataProvider(String metadataProvider) {
            // Same conversion as setClaim, so a JSON null provider is stored as an empty string
            // rather than the text "null".
            if (metadataProvider.equals("null")) {
                metadataProvider = "";
            }
            this.metadataProvider = metadataProvider;
            return this;
        }

        public ViewBuilder setMobileAppThemeId(String mobileAppThemeId) {
            this.mobileAppThemeId = mobileAppThemeId;
            return this;
        }

        public ViewBuilder setNewsScrollerUrl(String newsScrollerUrl) {
            // Same "null"-to-empty rule; the other URL setters store their text unchanged.
            if (newsScrollerUrl.equals("null")) {
                newsScrollerUrl = "";
            }
            this.newsScrollerUrl = newsScrollerUrl;
            return this;
        }

        public ViewBuilder setPlanningUrl(String planningUrl) {
            this.planningUrl = planningUrl;
            return this;
        }

        /**
         * Keeps the caller's list reference; the copy is made later in the RadioView constructor.
         */
        public ViewBuilder setSocials(ArrayList<RadioSocial> radioSocialList) {
            this.socials = radioSocialList;
            return this;
        }

        public ViewBuilder setSearchCoverEnabled(int searchCoverEnabled) {
            this.searchCoverEnabled = searchCoverEnabled != 0;

            Log.d(TAG, "addSearchCoverEnabled " + this.searchCoverEnabled);
            return this;
        }

        public ViewBuilder setStreamUrl(String streamUrl) {
            this.streamUrl = streamUrl;
            return this;
        }

        public ViewBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public ViewBuilder setViewTitle(String viewTitle) {
            this.viewTitle = viewTitle;
            return this;
        }

        public ViewBuilder setViewType(String viewType) {
            this.viewType = viewType;
            return this;
        }

        public ViewBuilder setWas(int was) {
            this.was = was != 0;
            return this;
        }
    }

    /**
     * Builds one RadioSocial per array element, in array order. getJSONObject throws JSONException
     * if an element is not an object, which aborts the whole list. An empty array gives an empty
     * list.
     */
    public static ArrayList<RadioSocial> parseSocials(JSONArray json) throws JSONException {
        ArrayList<RadioSocial> list = new ArrayList<>();

        for (int j = 0; j < json.length(); ++j) {
            RadioSocial.Builder socialsBuilder = RadioSocial.Builder.fromJson(json.getJSONObject(j));
            list.add(socialsBuilder.build());
        }
        return list;
    }

    public RadioView(String mobileAppViewId, String mobileAppThemeId, String viewType, String viewTitle,
                     String streamUrl, String iconUrl, String claim, String defaultImageUrl,
                     String defaultCoverImageUrl, String url, String layoutType, String content,
                     String planningUrl, String newsScrollerUrl, String customTags, String metadataProvider, Boolean metadataEnabled,
                     Boolean searchCoverEnabled, Boolean was, Boolean hideThumbnail,
                     ArrayList<RadioSocial> socials) {
        this.mobileAppViewId = mobileAppViewId;
        this.mobileAppThemeId = mobileAppThemeId;
        this.viewType = viewType;
        this.viewTitle = viewTitle;
        this.streamUrl = streamUrl;
        this.iconUrl = iconUrl;

        this.claim = claim;
        this.defaultImageUrl = defaultImageUrl;
        this.defaultCoverImageUrl = defaultCoverImageUrl;
        this.url = url;
        this.layoutType = layoutType;

        this.content = content;
        this.planningUrl = planningUrl;
        this.customTags = customTags;
        this.newsScrollerUrl = newsScrollerUrl;
        this.metadataProvider = metadataProvider;


        this.metadataEnabled = metadataEnabled;
        this.searchCoverEnabled = searchCoverEnabled;
        this.was = was;
        this.hideThumbnail = hideThumbnail;
        // Copying means later changes to the caller's list do not reach this view, and a null list
        // becomes empty so the social getters can loop without a null check.
        this.socials = new ArrayList<>();

        if (socials != null) {
            this.socials.addAll(socials);
        }
    }

    /**
     * Fetches from defaultImageUrl once, skipping null and the text "null". After a wrapper is
     * stored, it is reused whatever the fetch returned; with no usable address, each call rechecks
     * and returns null.
     */
    public Bitmap getRadioBgBitmap() {
        if (radioBgBitmap == null) {
            if (defaultImageUrl != null && !defaultImageUrl.equals("null")) {
                radioBgBitmap = new BitmapDataObject(AppUtils.getBitmapFromUrl(defaultImageUrl));
            }
        }
        return radioBgBitmap != null ? radioBgBitmap.getBitmap() : null;
    }

    /**
     * Same fetch-once pattern as getRadioBgBitmap, using defaultCoverImageUrl.
     */
    public Bitmap getRadioCoverBitmap() {
        if (radioCoverBitmap == null) {
            if (defaultCoverImageUrl != null && !defaultCoverImageUrl.equals("null")) {
                radioCoverBitmap = new BitmapDataObject(AppUtils.getBitmapFromUrl(defaultCoverImageUrl));
            }
        }
        return radioCoverBitmap != null ? radioCoverBitmap.getBitmap() : null;
    }

    public String getFacebookUrl() {
        if (facebookUrl == null) {
            // Scans a fresh copy from getSocials and stops at the first entry whose type is
            // exactly "facebook". The match is case-sensitive, so "Facebook" is not found.
            for (RadioSocial radioSocial : getSocials()) {
                if (radioSocial.type.equals("facebook")) {
                    facebookUrl = radioSocial.link;
                    break;
                }
            }
        }
        return facebookUrl;
    }

    public Bitmap getRadioIconBitmap() {
        if (radioIconBitmap == null) {
            // Unlike the other image getters, this one also skips an empty iconUrl, so a fetch
            // happens only for a non-empty address.
            if (iconUrl != null && !iconUrl.equals("null") && !iconUrl.equals("")) {
                radioIconBitmap = new BitmapDataObject(AppUtils.getBitmapFromUrl(iconUrl));
            }
        }
        return radioIconBitmap != null ? radioIconBitmap.getBitmap() : null;
    }

    public String getInstagramUrl() {
        if (instagramUrl == null) {
            for (RadioSocial radioSocial : getSocials()) {
                // the misspelled type is accepted as well
                if (radioSocial.type.equals("instagram") || radioSocial.type.equals("instragram")) {
                    instagramUrl = radioSocial.link;
                    break;
                }
            }
        }
        return instagramUrl;
    }

    /**
     * Returns the stored claim unless it is empty, in which case the slogan from the application's
     * radio result is returned instead.
     */
    public String getClaim() {
        Log.d(TAG, "getRadioClaim " + this.claim);
        if (this.claim.equals("")) {
            return RadioTelveniaApplication.getRadioResult().getSlogan();
        }

        return this.claim;
    }

    /**
     * Returns a new list on each call, so callers may change it without affecting this view; the
     * RadioSocial elements themselves are shared.
     */
    public ArrayList<RadioSocial> getSocials() {
        return new ArrayList<>(socials);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RadioView that = (RadioView) o;
        // Compares view ids only, so views with the same id are equal whatever their other fields
        // hold.
        return mobileAppViewId.equals(that.mobileAppViewId);
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, which keeps it consistent with equals.
        return mobileAppViewId.hashCode();
    }

    public String getTiktokUrl() {
        if (tiktokUrl == null) {
            for (RadioSocial radioSocial : getSocials()) {
                if(radioSocial.type.equals("tiktok")){
                    tiktokUrl = radioSocial.link;
                    break;
                }
            }
        }
        return tiktokUrl;
    }

    public String getTwitterUrl() {
        if (twitterUrl == null) {
            for (RadioSocial radioSocial : getSocials()) {
                if (radioSocial.type.equals("twitter")) {
                    twitterUrl = radioSocial.link;
                    break;
                }
            }
        }
        return twitterUrl;
    }

    /**
     * Same first-match, exact-type scan and caching as the other social getters, here for
     * "youtube".
     */
    public String getYoutubeUrl() {
        if (youtubeUrl == null) {
            for (RadioSocial radioSocial : getSocials()) {
                if (radioSocial.type.equals("youtube")) {
                    youtubeUrl = radioSocial.link;
                    break;
                }
            }
        }
        return youtubeUrl;
    }

    @Override
    public String toString() {
        // Cached on the first call, so the bitmap wrappers it prints show their state at that
        // moment, and an image fetched later does not appear in the text.
        if (cachedToString == null) {
            cachedToString = "RadioView{" +
                    "mobileAppViewId='" + mobileAppViewId + '\'' +
                    ", mobileAppThemeId='" + mobileAppThemeId + '\'' +
                    ", viewType='" + viewType + '\'' +
                    ", viewTitle='" + viewTitle + '\'' +
                    ", streamUrl='" + streamUrl + '\'' +
                    ", iconUrl='" + iconUrl + '\'' +
                    ", claim='" + claim + '\'' +
                    ", defaultImageUrl='" + defaultImageUrl + '\'' +
                    ", defaultCoverImageUrl='" + defaultCoverImageUrl + '\'' +
                    ", url='" + url + '\'' +
                    ", layoutType='" + layoutType + '\'' +
                    ", content='" + content + '\'' +
                    ", planningUrl='" + planningUrl + '\'' +
                    ", metadataProvider='" + metadataProvider + '\'' +
                    ", metadataEnabled='" + metadataEnabled + '\'' +
                    ", searchCoverEnabled='" + searchCoverEnabled + '\'' +
                    ", was='" + was + '\'' +
                    ", hideThumbnail='" + hideThumbnail + '\'' +
                    ", radioSocialList=" + socials +
                    ", radioBgBitmap=" + radioBgBitmap +
                    ", radioCoverBitmap=" + radioCoverBitmap +
                    '}';
        }
        return cachedToString;
    }
}
