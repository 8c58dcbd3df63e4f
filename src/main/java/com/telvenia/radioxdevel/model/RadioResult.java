/*
 * Holds one parsed configuration response: a status text and message, the app's RadioInfo, its
 * channels, and its themes keyed by id. Builder.fromJson reads the top-level "Success" and
 * "Message" plus a "Result" object holding "Info", "Channels" and "Themes", then stamps the parse
 * time. Most accessors read the views, ids and URLs of the first channel, so they throw
 * IndexOutOfBoundsException when the channel list is empty. Tab lookups, live-view lists and two
 * theme bitmaps are computed on their first call and stored in non-final fields for later calls.
 */
package com.telvenia.radioxdevel.model;

import android.graphics.Bitmap;
import android.util.Log;

import com.telvenia.radioxdevel.utils.AppUtils;
import com.telvenia.radioxdevel.utils.BitmapDataObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RadioResult implements Serializable {

    private static final String TAG = RadioResult.class.getSimpleName();

    /**
     * Each ...Tab field caches the view its getter finds; it stays null while no matching view
     * exists, so that getter searches again on every call.
     */
    private RadioView newsTab;

    private RadioView podcastTab;

    private RadioView videoPodcastTab;

    private RadioView jsonFeedTab;

    private RadioView secondJsonFeedTab;

    private RadioView menuTab;

    private RadioView mediaTab;

    private RadioView chartTab;

    private RadioView planningTab;

    private RadioView contactsTab;

    private RadioView frequenciesTab;

    /**
     * Always 2000001 when built through Builder; it is one of the two values equals compares.
     */
    public final int resultCode;
    public final String success;
    public final String message;
    public final RadioInfo info;
    /**
     * Wall-clock milliseconds; Builder.fromJson sets it from System.currentTimeMillis at parse
     * time.
     */
    public final long lastRadioResultUpdateMillis;

    /**
     * Private copies made in the constructor and never null; getChannels and getThemes expose them
     * only as fresh shallow copies.
     */
    private final ArrayList<RadioChannel> channels;
    private final HashMap<String, RadioTheme> themes;

    /**
     * Filled lazily by their getters and then returned as the same list objects, so a caller that
     * modifies a returned list changes what later calls see.
     */
    private ArrayList<RadioView> videoLiveChannels;
    private ArrayList<RadioView> audioLiveChannels;
    private ArrayList<RadioView> liveChannels;
    /**
     * Downloaded theme images, fetched once by getRadioBgBitmap and getNavigationLogoBitmap and
     * then reused.
     */
    private BitmapDataObject radioBgBitmap;
    private BitmapDataObject navigationLogoBitmap;

    private String cachedToString;

    /**
     * Copies the given list and map into new containers, so later changes to the caller's
     * collections do not reach this object. A null list or map becomes an empty one, which lets
     * Builder.build pass fields that were never set.
     */
    public RadioResult(int resultCode, String success, String message, RadioInfo radioInfo,
                       ArrayList<RadioChannel> radioChannelList, HashMap<String, RadioTheme> radioThemeMap, long lastRadioResultUpdateMillis) {

        this.resultCode = resultCode;
        this.success = success;
        this.message = message;
        this.info = radioInfo;

        this.channels = new ArrayList<>();
        if (radioChannelList != null) {
            this.channels.addAll(radioChannelList);
        }

        this.themes = new HashMap<>();
        if (radioThemeMap != null) {
            this.themes.putAll(radioThemeMap);
        }

        this.lastRadioResultUpdateMillis = lastRadioResultUpdateMillis;

    }

    /**
     * Builds one RadioChannel per array element in array order, so index 0 of the result is the
     * channel every first-channel accessor reads; an element that is not a JSON object makes
     * getJSONObject throw JSONException.
     */
    public static ArrayList<RadioChannel> parseChannels(JSONArray channelsJSONArray) throws JSONException {

        ArrayList<RadioChannel> radioChannelList = new ArrayList<>();

        for (int i = 0; i < channelsJSONArray.length(); i++) {

            JSONObject channel = channelsJSONArray.getJSONObject(i);
            RadioChannel.Builder channelBuilder = RadioChannel.Builder.parse(channel);

            RadioChannel radioChannel = channelBuilder.build();
            radioChannelList.add(radioChannel);

        }

        return radioChannelList;

    }

    /**
     * Maps each key of the themes object to the RadioTheme built from its value; getCurrentTheme
     * later looks themes up by these keys.
     */
    public static HashMap<String, RadioTheme> parseThemes(JSONObject themesJSONObject) throws JSONException {

        HashMap<String, RadioTheme> radioThemeMap = new HashMap<>();

        for (Iterator<String> radioIterator = themesJSONObject.keys(); radioIterator.hasNext(); ) {

            String themeId = radioIterator.next();
            // optJSONObject yields null for a value that is not an object, and that null is handed
            // to Builder.fromJson.
            JSONObject themeValue = themesJSONObject.optJSONObject(themeId);

            RadioTheme.Builder themeBuilder = RadioTheme.Builder.fromJson(themeValue);
            RadioTheme radioTheme = themeBuilder.build();

            radioThemeMap.put(themeId, radioTheme);

        }

        return radioThemeMap;

    }

    /**
     * Returns the first view of channel 0 whose viewType is "News", scanning the view list in
     * order; the other single-tab getters follow the same pattern with their own type text.
     */
    public RadioView getNewsTab() {

        if (newsTab == null) {
            ArrayList<RadioView> channelViews = getChannels().get(0).getViews();
            for (RadioView view : channelViews) {
                if (view.viewType.equals("News")) {
                    newsTab = view;
                    break;
                }
            }
        }

        return newsTab;

    }

    /**
     * Null, the text "null" and "" all give null, so callers need only one null check.
     */
    public String getOneSignalAppId() {
        String oneSignalAppId = getChannels().get(0).oneSignalAppId;

        return oneSignalAppId != null && !oneSignalAppId.equals("null") && !oneSignalAppId.equals("") ? oneSignalAppId : null;
    }

    public RadioView getPlanningTab() {

        if (planningTab == null) {
            ArrayList<RadioView> channelViews = getChannels().get(0).getViews();
            for (RadioView view : channelViews) {
                if (view.viewType.equals("Planning")) {
                    planningTab = view;
                    break;
                }
            }
        }
        return planningTab;
    }

    public RadioView getVideoPodcastTab() {

        if (videoPodcastTab == null) {
            ArrayList<RadioView> channelViews = getChannels().get(0).getViews();
            for (RadioView view : channelViews) {
                if (view.viewType.equals("VideoPodcast")) {
                    videoPodcastTab = view;
                    break;
                }
            }
        }
        return videoPodcastTab;
    }

    public RadioView getPodcastTab() {

        if (podcastTab == null) {
            ArrayList<RadioView> channelViews = getChannels().get(0).getViews();
            for (RadioView view : channelViews) {
                if (view.viewType.equals("Podcast")) {
                    podcastTab = view;
                    break;
                }
            }
        }
        return podcastTab;
    }

    public ArrayList<RadioChannel> getChannels() {
        return new ArrayList<>(this.channels);
    }

    public HashMap<String, RadioTheme> getThemes() {
        return new HashMap<>(this.themes);
    }

    /**
     * Returns the view at that index of channel 0's view list, or null for any index outside the
     * list, including a negative one.
     */
    public RadioView getTabAt(int position) {
        ArrayList<RadioView> radioViews = getChannels().get(0).getViews();

        RadioView view = null;

        try {
            view = radioViews.get(position);
        } catch (IndexOutOfBoundsException exception) {
            // no logger needed
        }

        return view;
    }

    /**
     * On the first call, collects every "VideoLive" view of channel 0 in view order; later calls
     * return that stored list without rescanning.
     */
    public ArrayList<RadioView> getVideoLiveChannels() {
        if (videoLiveChannels != null) return videoLiveChannels;

        videoLiveChannels = new ArrayList<>();

        ArrayList<RadioView> channelViews = getChannels().get(0).getViews();
        for (RadioView view : channelViews) {
            if (view.viewType.equals("VideoLive")) {
                videoLiveChannels.add(view);
            }
        }

        return videoLiveChannels;
    }
    /**
     * True when at least one "AudioLive" view has metadataEnabled set; the empty check only
     * returns early, since the loop would also give false.
     */
    public Boolean hasAudioMetadataEnabled() {
        if(getAudioLiveChannels().isEmpty()) return false;
        else {
            for (RadioView view : getAudioLiveChannels()) {
                if (view.metadataEnabled) {
                    return true;
                }
            }
        }
        return  false;
    }
    /**
     * True when any live view, audio or video, has its was flag set; getLiveChannels never returns
     * null, so the null and size checks only skip the loop.
     */
    public boolean needsWasKey() {
        ArrayList<RadioView> liveChannels = getLiveChannels();
        if(liveChannels != null && liveChannels.size() > 0) {
            for (RadioView channel : liveChannels) {
                if (channel.was) return true;
            }
        }
        return false;
    }

    public Boolean hasAudioLive() {
       return !getAudioLiveChannels().isEmpty();
    }

    public ArrayList<RadioView> getAudioLiveChannels() {
        if (audioLiveChannels != null) return audioLiveChannels;

        audioLiveChannels = new ArrayList<>();

        ArrayList<RadioView> channelViews = getChannels().get(0).getViews();
        for (RadioView view : channelViews) {
            if (view.viewType.equals("AudioLive")) {
                audioLiveChannels.add(view);
            }
        }

        return audioLiveChannels;
    }

    /**
     * Same normalization as getOneSignalAppId: null, "null" and "" give null.
     */
    public String getBannersUrl() {
        String bannersUrl = getChannels().get(0).bannersUrl;

        return bannersUrl != null && !bannersUrl.equals("null") && !bannersUrl.equals("") ? bannersUrl : null;
    }

    public String getNameOnDevice() {
        return info.nameOnDevice;
    }
    public String getSlogan() {
        String slogan = info.slogan;

        // Unlike getHashtag, an empty slogan is returned unchanged; only null and the text "null"
        // become "".
        return slogan != null && !slogan.equals("null") ? slogan : "";
    }

    /**
     * Compares resultCode and info only. RadioInfo equality uses just mobileAppId and
     * lastModified, so two results with different channels or themes can still be equal.
     */
    @Override
    public boolean equals(Object object) {

        if (this == object) {
            return true;
        }

        if (object == null) {
            return false;
        }

        if (RadioResult.class != object.getClass()) {
            return false;
        }

        RadioResult that = (RadioResult) object;
        return (this.resultCode == that.resultCode)
                && (Objects.equals(info, that.info));
    }

    /**
     * Looks the theme up by channel 0's mobileAppThemeId, on a fresh copy of the map; an id with
     * no entry gives null.
     */
    public RadioTheme getCurrentTheme() {
        return this.getThemes().get(this.getChannels().get(0).mobileAppThemeId);
    }

    /**
     * Downloads on every call with no caching; a null, "null" or empty URL yields null without a
     * request.
     */
    public Bitmap getMediaTabBitmap() {
        RadioView mediaView = getMediaTab();
        if (mediaView != null) {
            String url = mediaView.url;
            if(url != null && !url.equals("null") && !mediaView.url.equals("")){
                return AppUtils.getBitmapFromUrl(mediaView.url);
            }
        }
        return null;
    }


    /**
     * Downloads the current theme's background image once and keeps it wrapped in radioBgBitmap.
     * When the URL is null or the text "null", nothing is stored and the check repeats on the next
     * call; an empty URL is passed on to AppUtils.getBitmapFromUrl.
     */
    public Bitmap getRadioBgBitmap() {
        Log.d(TAG, "getBitmapRadioBgFromUrl");
        if (radioBgBitmap == null) {
            RadioTheme currentTheme = getCurrentTheme();

            String backgroundUrl = currentTheme.backgroundImage;
            if (backgroundUrl != null && !backgroundUrl.equals("null")) {
                radioBgBitmap = new BitmapDataObject(AppUtils.getBitmapFromUrl(currentTheme.backgroundImage));
            }
        }

        return (radioBgBitmap != null) ? radioBgBitmap.getBitmap() : null;
    }

    @Override
    public int hashCode() {
        // Uses the same two values as equals, keeping hash codes consistent with it.
        return (Objects.hash(resultCode, info));
    }

    /**
     * Same caching as getRadioBgBitmap, applied to the theme's navigationImage.
     */
    public Bitmap getNavigationLogoBitmap() {
        Log.d(TAG, "getBitmapRadioNavigationLogoFromUrl");
        if (navigationLogoBitmap == null) {
            RadioTheme currentTheme = getCurrentTheme();

            String navigationLogoUrl = currentTheme.navigationImage;

            if (navigationLogoUrl != null && !navigationLogoUrl.equals("null")) {
                navigationLogoBitmap = new BitmapDataObject(AppUtils.getBitmapFromUrl(currentTheme.navigationImage));
            }
        }

        return (navigationLogoBitmap != null) ? navigationLogoBitmap.getBitmap() : null;
    }

    public RadioView getChartTab() {

        if (chartTab == null) {
            ArrayList<RadioView> channelViews = getChannels().get(0).getViews();
            for (RadioView view : channelViews) {
                if (view.viewType.equals("Chart")) {
                    chartTab = view;
                    break;
                }
            }
        }
        return chartTab;
    }

    public RadioView getContactsTab() {

        if (contactsTab == null) {
            ArrayList<RadioView> channelViews = getChannels().get(0).getViews();
            for (RadioView view : channelViews) {
                if (view.viewType.equals("Contacts")) {
                    contactsTab = view;
                    break;
                }
            }
        }
        return contactsTab;
    }

    /**
     * Parses bannerTimeout as an integer, falling back to 10 when it is null, "null" or empty. For
     * example, "30" gives 30 and "" gives 10; text that is not a whole number makes
     * Integer.valueOf throw NumberFormatException.
     */
    public Integer getRefreshInterval() {
        String bannerTimeout = getChannels().get(0).bannerTimeout;

        return bannerTimeout != null && !bannerTimeout.equals("null") && !bannerTimeout.equals("") ? Integer.valueOf(bannerTimeout) : 10;
    }

    /**
     * Uses the first live view, which is whichever "AudioLive" or "VideoLive" view comes first in
     * channel 0. The isEmpty check avoids the exception getFirstLiveChannel throws on an empty
     * list.
     */
    public Bitmap getDefaultAudioCoverBitmap() {

        Log.d(TAG, "getDefaultBitmapAudioCover");

        Bitmap defaultBitmapCover = null;
        RadioView radioView = getLiveChannels().isEmpty() ? null : getFirstLiveChannel();
        if (radioView != null)
            defaultBitmapCover = radioView.getRadioCoverBitmap();

        return defaultBitmapCover;

    }
    public Bitmap getContactsBitmap() {
        Bitmap defaultBitmapCover = null;
        RadioView radioView = getContactsTab();
        if (radioView != null)
            defaultBitmapCover = radioView.getRadioCoverBitmap();
        return defaultBitmapCover;

    }
    public Bitmap getPlanningBitmap() {
        Bitmap defaultBitmapCover = null;
        RadioView radioView = getPlanningTab();
        if (radioView != null)
            defaultBitmapCover = radioView.getRadioCoverBitmap();
        return defaultBitmapCover;

    }

    /**
     * Gives the same bitmap as getPlanningBitmap and only adds a debug log line.
     */
    public Bitmap getDefaultPlanningCoverBitmap() {

        Log.d(TAG, "getDefaultBitmapPlanningCover");

        Bitmap defaultBitmapCover = null;
        RadioView radioView = getPlanningTab();
        if (radioView != null)
            defaultBitmapCover = radioView.getRadioCoverBitmap();

        return defaultBitmapCover;

    }

    /**
     * Takes the cover from the first "VideoLive" view; the empty check is needed because get(0) on
     * an empty list throws.
     */
    public Bitmap getDefaultVideoCoverBitmap() {
        Log.d(TAG, "getDefaultBitmapVideoCover");

        Bitmap defaultBitmapCover = null;
        if(!getVideoLiveChannels().isEmpty()) {
            RadioView radioView = getVideoLiveChannels().get(0);
            if (radioView != null)
                defaultBitmapCover = radioView.getRadioCoverBitmap();
        }

        return defaultBitmapCover;
    }

    /**
     * Throws IndexOutOfBoundsException when channel 0 has no "AudioLive" or "VideoLive" view.
     */
    public RadioView getFirstLiveChannel() {
        return getLiveChannels().get(0);
    }

    public RadioView getFrequenciesTab() {

        if (frequenciesTab == null) {
            ArrayList<RadioView> channelViews = getChannels().get(0).getViews();
            for (RadioView view : channelViews) {
                if (view.viewType.equals("Frequencies")) {
                    frequenciesTab = view;
                    break;
                }
            }
        }
        return frequenciesTab;
    }

    public String getGoogleAdId() {
        String googleAdId = getChannels().get(0).googleAdId;

        return googleAdId != null && !googleAdId.equals("null") && !googleAdId.equals("") ? googleAdId : null;

    }

    /**
     * Unlike the id getters, this falls back to "" instead of null, so callers never receive null.
     */
    public String getHashtag() {
        String hashtag = getChannels().get(0).hashtag;

        return hashtag != null && !hashtag.equals("null") && !hashtag.equals("") ? hashtag : "";
    }

    @Override
    public String toString() {

        // Built once on the first call; it shows neither resultCode nor the cached tabs and
        // bitmaps.
        if (cachedToString == null) {
            cachedToString = "RadioResult{"
                    + "success='" + this.success + '\''
                    + ", message='" + this.message + '\''
                    + ", info=" + this.info
                    + ", radioChannelList=" + this.channels
                    + ", radioThemeMap=" + this.themes
                    + ", lastRadioResultUpdateMillis=" + this.lastRadioResultUpdateMillis
                    + '}';
        }

        return cachedToString;
    }

    public RadioView getJsonFeedTab() {

        if (jsonFeedTab == null) {
            ArrayList<RadioView> channelViews = getChannels().get(0).getViews();
            for (RadioView view : channelViews) {
                if (view.viewType.equals("JsonFeed")) {
                    jsonFeedTab = view;
                    break;
                }
            }
        }
        return jsonFeedTab;
    }

    /**
     * Counts "JsonFeed" views in order and keeps the second. For example, views [JsonFeed A, News,
     * JsonFeed B] give B, a list with a single JsonFeed gives null, and getJsonFeedTab would
     * return A.
     */
    public RadioView getSecondJsonFeedTab() {

        if (secondJsonFeedTab == null) {
            int count = 0;
            ArrayList<RadioView> channelViews = getChannels().get(0).getViews();
            for (RadioView view : channelViews) {
                if (view.viewType.equals("JsonFeed")) {
                    count++;
                    if (count == 2) {
                        secondJsonFeedTab = view;
                        break;
                    }
                }
            }
        }
        return secondJsonFeedTab;
    }

    public RadioView getMenuTab() {

        if (menuTab == null) {
            ArrayList<RadioView> channelViews = getChannels().get(0).getViews();
            for (RadioView view : channelViews) {
                if (view.viewType.equals("Menu")) {
                    menuTab = view;
                    break;
                }
            }
        }
        return menuTab;
    }

    /**
     * Keeps "AudioLive" and "VideoLive" views interleaved in their original order, so index 0 is
     * whichever of them comes first.
     */
    public ArrayList<RadioView> getLiveChannels() {
        if (liveChannels != null) return liveChannels;

        liveChannels = new ArrayList<>();

        ArrayList<RadioView> channelViews = getChannels().get(0).getViews();
        for (RadioView view : channelViews) {
            if (view.viewType.equals("AudioLive") || view.viewType.equals("VideoLive")) {
                liveChannels.add(view);
            }
        }

        return liveChannels;
    }

    public RadioView getMediaTab() {

        if (mediaTab == null) {
            ArrayList<RadioView> channelViews = getChannels().get(0).getViews();
            for (RadioView view : channelViews) {
                if (view.viewType.equals("MediaTab")) {
                    mediaTab = view;
                    break;
                }
            }
        }
        return mediaTab;
    }

    /**
     * Collects the parts of a RadioResult; channels and themes may stay unset, since the
     * constructor treats null as empty.
     */
    public static class Builder {



        private String success;
        private String message;
        private RadioInfo info;
        private ArrayList<RadioChannel> channels;
        private HashMap<String, RadioTheme> themes;
        private long lastRadioResultUpdateMillis;

        Builder(String success, String message, RadioInfo radioInfo) {
            this.message = message;
            this.success = success;
            this.info = radioInfo;
        }

        public static Builder of(String success, String message, RadioInfo radioInfo) {
            return new Builder(success, message, radioInfo);
        }

        /**
         * Throws JSONException if "Result", its "Info", "Channels" or "Themes", the top-level
         * "Success" or "Message", or "MobileAppId" inside "Info" is missing. All parsing happens
         * before the builder is created, so any failure leaves no partly filled builder.
         */
        public static Builder fromJson(JSONObject json) throws JSONException {

            JSONObject result = json.getJSONObject("Result");

            RadioInfo.Builder radioInfoBuilder = RadioInfo.Builder.fromJson(result.getJSONObject("Info"));
            RadioInfo radioInfo = radioInfoBuilder.build();

            ArrayList<RadioChannel> radioChannelList = parseChannels(result.getJSONArray("Channels"));
            HashMap<String, RadioTheme> radioThemeMap = parseThemes(result.getJSONObject("Themes"));

            Builder builder = Builder.of(json.getString("Success"), json.getString("Message"), radioInfo);
            builder.setChannels(radioChannelList);
            builder.setThemes(radioThemeMap);
            // The timestamp marks when this response was parsed, not a time taken from the JSON.
            builder.setLastUpdateMillis(System.currentTimeMillis());

            return builder;
        }

        public Builder setLastUpdateMillis(long milli) {
            this.lastRadioResultUpdateMillis = milli;
            return this;
        }

        public Builder setChannels(ArrayList<RadioChannel> channels) {
            this.channels = channels;
            return this;
        }

        public Builder setThemes(HashMap<String, RadioTheme> themes) {
            this.themes = themes;
            return this;
        }

        public RadioResult build() {
            // resultCode is always fixed to 2000001.
            return new RadioResult(2000001, this.success, this.message, this.info, this.channels, this.themes, this.lastRadioResultUpdateMillis);
        }

    }
}
