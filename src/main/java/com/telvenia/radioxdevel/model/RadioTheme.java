/*
 * Holds one colour-and-layout theme for the app as an immutable value, mostly as raw strings
 * copied straight from a JSON theme object. Builder.fromJson reads every known key from a
 * JSONObject into a Builder, and build() passes those values by position into the constructor.
 * Because of that, the argument order in build(), the constructor signature and the field list
 * must stay aligned. Identity is the theme id alone: equals and hashCode ignore every other field.
 * The only mutable state is two lazily filled caches: the toString text and the wrapped grid-top
 * image fetched on the first useful getGridTopBitmap call.
 */
package com.telvenia.radioxdevel.model;

import android.graphics.Bitmap;

import com.telvenia.radioxdevel.utils.AppUtils;
import com.telvenia.radioxdevel.utils.BitmapDataObject;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public final class RadioTheme implements Serializable {

    /**
     * Key used by equals and hashCode. fromJson reads it with getString, so it is the one key a
     * JSON theme cannot omit.
     */
    public final String mobileAppThemeId;
    public final String notes;
    /**
     * The colour, image and style strings are kept exactly as supplied and are never parsed or
     * checked here. When built by fromJson, a missing key becomes an empty string, while an
     * explicit JSON null arrives from Android's optString as the text "null".
     */
    public final String backgroundColor;
    public final String backgroundImage;
    public final String homeTextViewColor;
    public final String navigationButtonColor;
    public final String navigationBackgroundColor;
    public final String navigationImage;
    public final String headerTextColor;
    public final String headerBackgroundColor;
    public final String listViewTextColor1;
    public final String listViewTextColor2;
    public final String listViewTextColor3;
    public final String listViewDividerColor;
    public final String socialBarBackgroundColor;
    public final String bottomBarBackgroundColor;
    public final String bottomBarTintColor;
    public final String playerTintColor;
    public final String playerBackgroundColor;
    public final String meterColor;
    public final String meterBackgroundColor;
    public final String statusBarStyle;
    public final String segmentedControlColor;
    public final String segmentedControlTextColor;
    public final String settingsTintColor;
    public final String companyLogoStyle;

    /**
     * Integers are boxed, so a Builder field that was never set reaches this object as null.
     * fromJson always supplies a number: 0 for a missing key, except gridItemsForRow, which falls
     * back to 3.
     */
    public final Integer layoutType;
    public final String playerBackgroundStyle;
    public final Integer logoAnimationLoop;
    public final Integer infoWithLogo;
    public final String socialMonoColor;
    public final String gridTopImage;
    public final Integer gridItemsForRow;

    /**
     * Filled on the first toString call and reused afterwards; it stays valid for the object's
     * lifetime because every field it reads is final.
     */
    private String cachedDescription;
    /**
     * Holds the wrapper around the first grid-top image fetch; stays null until getGridTopBitmap
     * runs with a usable gridTopImage.
     */
    private BitmapDataObject gridTopBitmapData;

    /**
     * Stores each argument unchanged, with no null checks or copying; its 33 parameters line up
     * one for one with the call in Builder.build().
     */
    public RadioTheme(String mobileAppThemeId, String notes, String backgroundColor, String backgroundImage, String homeTextViewColor,
                      String navigationButtonColor, String navigationBackgroundColor, String navigationImage, String headerTextColor, String headerBackgroundColor, String listViewTextColor1, String listViewTextColor2, String listViewTextColor3,
                      String listViewDividerColor, String socialBarBackgroundColor, String bottomBarBackgroundColor, String bottomBarTintColor,
                      String playerTintColor, String playerBackgroundColor, String meterColor, String meterBackgroundColor,
                      String statusBarStyle, String segmentedControlColor, String segmentedControlTextColor, String settingsTintColor, String companyLogoStyle,
                      Integer layoutType, String playerBackgroundStyle, Integer logoAnimationLoop, Integer infoWithLogo,
                      String socialMonoColor, String gridTopImage, Integer gridItemsForRow
    ) {
        this.mobileAppThemeId = mobileAppThemeId;
        this.notes = notes;
        this.backgroundColor = backgroundColor;
        this.backgroundImage = backgroundImage;
        this.homeTextViewColor = homeTextViewColor;
        
        this.navigationButtonColor = navigationButtonColor;
        this.navigationBackgroundColor = navigationBackgroundColor;
        this.navigationImage = navigationImage;
        this.headerTextColor = headerTextColor;
        this.headerBackgroundColor = headerBackgroundColor;
        
        this.listViewTextColor1 = listViewTextColor1;
        this.listViewTextColor2 = listViewTextColor2;
        this.listViewTextColor3 = listViewTextColor3;
        this.listViewDividerColor = listViewDividerColor;
        this.socialBarBackgroundColor = socialBarBackgroundColor;
        
        this.bottomBarBackgroundColor = bottomBarBackgroundColor;
        this.bottomBarTintColor = bottomBarTintColor;
        this.playerTintColor = playerTintColor;
        this.playerBackgroundColor = playerBackgroundColor;
        this.meterColor = meterColor;
        this.meterBackgroundColor = meterBackgroundColor;
        
        this.statusBarStyle = statusBarStyle;
        this.segmentedControlColor = segmentedControlColor;
        this.segmentedControlTextColor = segmentedControlTextColor;
        this.settingsTintColor = settingsTintColor;
        this.companyLogoStyle = companyLogoStyle;
        
        this.layoutType = layoutType;
        this.playerBackgroundStyle = playerBackgroundStyle;
        this.logoAnimationLoop = logoAnimationLoop;
        this.infoWithLogo = infoWithLogo;
        this.socialMonoColor = socialMonoColor;
        this.gridTopImage = gridTopImage;
        this.gridItemsForRow = gridItemsForRow;
    }

    /**
     * Collects theme values one setter at a time, and each setter returns the builder itself for
     * chaining. Any value never set reaches the constructor as null. The theme id is fixed when
     * the builder is created and has no setter.
     */
    public static class Builder {
        private String mobileAppThemeId;
        private String notes;
        private String backgroundColor;
        private String backgroundImage;
        private String homeTextViewColor;
        private String navigationButtonColor;
        private String navigationBackgroundColor;
        private String navigationImage;
        private String headerTextColor;
        private String headerBackgroundColor;
        private String listViewTextColor1;
        private String listViewTextColor2;
        private String listViewTextColor3;
        private String listViewDividerColor;
        private String socialBarBackgroundColor;
        private String bottomBarBackgroundColor;
        private String bottomBarTintColor;
        private String playerTintColor;
        private String playerBackgroundColor;
        private String meterColor;
        private String meterBackgroundColor;
        private String statusBarStyle;
        private String segmentedControlColor;
        private String segmentedControlTextColor;
        private String settingsTintColor;
        private String companyLogoStyle;

        private Integer layoutType;
        private String playerBackgroundStyle;
        private Integer logoAnimationLoop;
        private Integer infoWithLogo;
        private String socialMonoColor;
        private String gridTopImage;
        private Integer gridItemsForRow;

        /**
         * Package-private, so code outside this package starts from forThemeId or fromJson.
         */
        Builder(String mobileAppThemeId) {
            this.mobileAppThemeId = mobileAppThemeId;
        }

        /**
         * Starting point for building a theme by hand. The id should be non-null, because equals
         * and hashCode on the built theme call methods on it.
         */
        public static Builder forThemeId(String mobileAppThemeId) {
            return new Builder(mobileAppThemeId);
        }

        /**
         * Maps each PascalCase JSON key to its setter. Only MobileAppThemeId is required:
         * getString throws JSONException when it is missing, which aborts the whole parse.
         * Example: {"MobileAppThemeId":"5","LayoutType":2} gives id "5", layoutType 2,
         * logoAnimationLoop and infoWithLogo 0, gridItemsForRow 3, and an empty string in every
         * other text field.
         */
        public static Builder fromJson(JSONObject json) throws JSONException {
            Builder builder = Builder.forThemeId(json.getString("MobileAppThemeId"));

            // optString never returns null here, so every string field of a theme built this way
            // is at least an empty string.
            builder.setNotes(           json.optString("Notes"));
            builder.setBackgroundColor( json.optString("BackgroundColor"));
            builder.setBackgroundImage( json.optString("BackgroundImage"));
            builder.setHomeTextViewColor(json.optString("HomeTextViewColor"));

            builder.setNavigationButtonColor(json.optString("NavigationButtonColor"));
            builder.setNavigationBackgroundColor(json.optString("NavigationBackgroundColor"));
            builder.setNavigationImage(json.optString("NavigationImage"));
            builder.setHeaderTextColor(json.optString("HeaderTextColor"));
            builder.setHeaderBackgroundColor(json.optString("HeaderBackgroundColor"));

            builder.setListViewTextColor1(json.optString("ListViewTextColor1"));
            builder.setListViewTextColor2(json.optString("ListViewTextColor2"));
            builder.setListViewTextColor3(json.optString("ListViewTextColor3"));
            builder.setListViewDividerColor(json.optString("ListViewDividerColor"));
            builder.setSocialBarBackgroundColor(json.optString("SocialBarBackgroundColor"));

            builder.setBottomBarBackgroundColor(json.optString("BottomBarBackgroundColor"));
            builder.setBottomBarTintColor(json.optString("BottomBarTintColor"));
            builder.setPlayerTintColor(json.optString("PlayerTintColor"));
            builder.setPlayerBackgroundColor(json.optString("PlayerBackgroundColor"));
            builder.setMeterColor(json.optString("MeterColor"));
            builder.setMeterBackgroundColor(json.optString("MeterBackgroundColor"));

            builder.setStatusBarStyle(json.optString("StatusBarStyle"));
            builder.setSegmentedControlColor(json.optString("SegmentedControlColor"));
            builder.setSegmentedControlTextColor(json.optString("SegmentedControlTextColor"));
            builder.setSettingsTintColor(json.optString("SettingsTintColor"));
            builder.setCompanyLogoStyle(json.optString("CompanyLogoStyle"));

            // optInt yields 0 when the key is absent or not numeric, so a theme without LayoutType
            // cannot be told apart from one that sends 0.
            builder.setLayoutType(json.optInt("LayoutType"));
            builder.setPlayerBackgroundStyle(json.optString("PlayerBackgroundStyle"));
            builder.setLogoAnimationLoop(json.optInt("LogoAnimationLoop"));
            builder.setInfoWithLogo(json.optInt("InfoWithLogo"));
            builder.setSocialMonoColor(json.optString("SocialMonoColor"));
            builder.setGridTopImage(json.optString("GridTopImage"));
            // The only key with an explicit fallback: a theme that omits GridItemsForRow gets 3
            // items per row instead of 0.
            builder.setGridItemsForRow(json.optInt("GridItemsForRow", 3));

            return builder;
        }

        /**
         * Creates a new theme from the builder's current values. The builder can be reused, and
         * later setter calls do not change themes already built.
         */
        public RadioTheme build() {
            return new RadioTheme(mobileAppThemeId, notes, backgroundColor, backgroundImage, homeTextViewColor,
                    navigationButtonColor, navigationBackgroundColor, navigationImage, headerTextColor, headerBackgroundColor, listViewTextColor1, listViewTextColor2, listViewTextColor3,
                    listViewDividerColor, socialBarBackgroundColor, bottomBarBackgroundColor, bottomBarTintColor,
                    playerTintColor, playerBackgroundColor, meterColor, meterBackgroundColor,
                    statusBarStyle, segmentedControlColor, segmentedControlTextColor, settingsTintColor, companyLogoStyle,
                    layoutType, playerBackgroundStyle, logoAnimationLoop, infoWithLogo, socialMonoColor, gridTopImage, gridItemsForRow
            );
        }

        /**
         * Like every setter in this builder, it only stores the value; no colour or URL format is
         * checked.
         */
        public Builder setBackgroundColor(String backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setBackgroundImage(String backgroundImage) {
            this.backgroundImage = backgroundImage;
            return this;
        }

        public Builder setBottomBarBackgroundColor(String bottomBarBackgroundColor) {
            this.bottomBarBackgroundColor = bottomBarBackgroundColor;
            return this;
        }

        public Builder setBottomBarTintColor(String bottomBarTintColor) {
            this.bottomBarTintColor = bottomBarTintColor;
            return this;
        }

        public Builder setCompanyLogoStyle(String companyLogoStyle) {
            this.companyLogoStyle = companyLogoStyle;
            return this;
        }

        /**
         * Accepts null, in which case the built theme carries null rather than the fromJson
         * fallback of 3.
         */
        public Builder setGridItemsForRow(Integer gridItemsForRow) {
            this.gridItemsForRow = gridItemsForRow;
            return this;
        }

        public Builder setGridTopImage(String gridTopImage) {
            this.gridTopImage = gridTopImage;
            return this;
        }

        public Builder setHeaderBackgroundColor(String headerBackgroundColor) {
            this.headerBackgroundColor = headerBackgroundColor;
            return this;
        }

        public Builder setHeaderTextColor(String headerTextColor) {
            this.headerTextColor = headerTextColor;
            return this;
        }

        public Builder setHomeTextViewColor(String homeTextViewColor) {
            this.homeTextViewColor = homeTextViewColor;
            return this;
        }

        public Builder setInfoWithLogo(Integer infoWithLogo) {
            this.infoWithLogo = infoWithLogo;
            return this;
        }

        public Builder setLayoutType(Integer layoutType) {
            this.layoutType = layoutType;
            return this;
        }

        public Builder setListViewDividerColor(String listViewDividerColor) {
            this.listViewDividerColor = listViewDividerColor;
            return this;
        }

        public Builder setListViewTextColor1(String listViewTextColor1) {
            this.listViewTextColor1 = listViewTextColor1;
            return this;
        }

        public Builder setListViewTextColor2(String listViewTextColor2) {
            this.listViewTextColor2 = listViewTextColor2;
            return this;
        }

        public Builder setListViewTextColor3(String listViewTextColor3) {
            this.listViewTextColor3 = listViewTextColor3;
            return this;
        }

        public Builder setLogoAnimationLoop(Integer logoAnimationLoop) {
            this.logoAnimationLoop = logoAnimationLoop;
            return this;
        }

        public Builder setMeterBackgroundColor(String meterBackgroundColor) {
            this.meterBackgroundColor = meterBackgroundColor;
            return this;
        }

        public Builder setMeterColor(String meterColor) {
            this.meterColor = meterColor;
            return this;
        }

        public Builder setNavigationBackgroundColor(String navigationBackgroundColor) {
            this.navigationBackgroundColor = navigationBackgroundColor;
            return this;
        }

        public Builder setNavigationButtonColor(String navigationButtonColor) {
            this.navigationButtonColor = navigationButtonColor;
            return this;
        }

        public Builder setNavigationImage(String navigationImage) {
            this.navigationImage = navigationImage;
            return this;
        }

        public Builder setNotes(String notes) {
            this.notes = notes;
            return this;
        }

        public Builder setPlayerBackgroundColor(String playerBackgroundColor) {
            this.playerBackgroundColor = playerBackgroundColor;
            return this;
        }

        public Builder setPlayerBackgroundStyle(String playerBackgroundStyle) {
            this.playerBackgroundStyle = playerBackgroundStyle;
            return this;
        }

        public Builder setPlayerTintColor(String playerTintColor) {
            this.playerTintColor = playerTintColor;
            return this;
        }

        public Builder setSegmentedControlColor(String segmentedControlColor) {
            this.segmentedControlColor = segmentedControlColor;
            return this;
        }
        public Builder setSegmentedControlTextColor(String segmentedControlTextColor) {
            this.segmentedControlTextColor = segmentedControlTextColor;
            return this;
        }
        public Builder setSettingsTintColor(String settingsTintColor) {
            this.settingsTintColor = settingsTintColor;
            return this;
        }
        
        public Builder setSocialBarBackgroundColor(String socialBarBackgroundColor) {
            this.socialBarBackgroundColor = socialBarBackgroundColor;
            return this;
        }

        public Builder setSocialMonoColor(String socialMonoColor) {
            this.socialMonoColor = socialMonoColor;
            return this;
        }

        public Builder setStatusBarStyle(String statusBarStyle) {
            this.statusBarStyle = statusBarStyle;
            return this;
        }
    }

    /**
     * Fetches the image through AppUtils.getBitmapFromUrl only on the first call that finds a
     * usable gridTopImage, then keeps the wrapper. Once a wrapper is stored, later calls never
     * fetch again, whatever the first fetch returned. When no usable address exists, nothing is
     * stored, so each call repeats the check and returns null.
     */
    public Bitmap getGridTopBitmap() {
        if( gridTopBitmapData == null ) {
            // Only null and the literal text "null" (how a JSON null comes through optString) are
            // skipped; any other string, including an empty one, is passed to the fetch.
            if( gridTopImage != null && !gridTopImage.equals("null")) {
                gridTopBitmapData = new BitmapDataObject(AppUtils.getBitmapFromUrl(gridTopImage));
            }
        }
        return gridTopBitmapData != null ? gridTopBitmapData.getBitmap() : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RadioTheme that = (RadioTheme) o;
        // Compares theme ids only, so two themes with the same id but different colours are equal,
        // and a HashSet of themes keeps just one of them.
        return mobileAppThemeId.equals(that.mobileAppThemeId);
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, which keeps it consistent with equals.
        return mobileAppThemeId.hashCode();
    }

    @Override
    public String toString() {
        // Built once from the final fields; gridTopImage, gridItemsForRow and the cached image are
        // not part of the text.
        if (cachedDescription == null) {
            cachedDescription = "RadioTheme{" +
                    "mobileAppThemeId='" + mobileAppThemeId + '\'' +
                    ", notes='" + notes + '\'' +
                    ", backgroundColor='" + backgroundColor + '\'' +
                    ", backgroundImage='" + backgroundImage + '\'' +
                    ", homeTextViewColor='" + homeTextViewColor + '\'' +

                    ", navigationButtonColor='" + navigationButtonColor + '\'' +
                    ", navigationBackgroundColor='" + navigationBackgroundColor + '\'' +
                    ", navigationImage='" + navigationImage + '\'' +
                    ", headerTextColor='" + headerTextColor + '\'' +
                    ", headerBackgroundColor='" + headerBackgroundColor + '\'' +

                    ", listViewTextColor1='" + listViewTextColor1 + '\'' +
                    ", listViewTextColor2='" + listViewTextColor2 + '\'' +
                    ", listViewTextColor3='" + listViewTextColor3 + '\'' +
                    ", listViewDividerColor='" + listViewDividerColor + '\'' +
                    ", socialBarBackgroundColor='" + socialBarBackgroundColor + '\'' +

                    ", bottomBarBackgroundColor='" + bottomBarBackgroundColor + '\'' +
                    ", bottomBarTintColor='" + bottomBarTintColor + '\'' +
                    ", playerTintColor='" + playerTintColor + '\'' +
                    ", playerBackgroundColor='" + playerBackgroundColor + '\'' +
                    ", meterColor='" + meterColor + '\'' +
                    ", meterBackgroundColor='" + meterBackgroundColor + '\'' +

                    ", statusBarStyle='" + statusBarStyle + '\'' +
                    ", segmentedControlColor='" + segmentedControlColor + '\'' +
                    ", segmentedControlTextColor='" + segmentedControlTextColor + '\'' +
                    ", settingsTintColor='" + settingsTintColor + '\'' +
                    ", companyLogoStyle='" + companyLogoStyle + '\'' +

                    ", layoutType='" + layoutType + '\'' +
                    ", playerBackgroundStyle='" + playerBackgroundStyle + '\'' +
                    ", logoAnimationLoop='" + logoAnimationLoop + '\'' +
                    ", infoWithLogo='" + infoWithLogo + '\'' +
                    ", socialMonoColor='" + socialMonoColor + '\'' +
                    '}';
        }
        // Every call after the first returns the same String instance.
        return cachedDescription;
    }
}
