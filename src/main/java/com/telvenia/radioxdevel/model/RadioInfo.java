/*
 * Immutable record of a station app's descriptive settings, such as names, language, contact
 * details and several URLs, filled from a JSON object by the nested Builder. Builder.fromJson
 * reads "MobileAppId" as the one required key and every other value with optString. build then
 * hands the collected values to the constructor in its parameter order. equals and hashCode use
 * only mobileAppId and lastModified, so two instances with those same values are equal even when
 * other fields differ. The toString text is built once and kept.
 */
package com.telvenia.radioxdevel.model;

import java.io.Serializable;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable, so the cached toString text is written out along with the data fields.
 */
public final class RadioInfo implements Serializable {

    /**
     * Every field is public, final and set only by the constructor, which stores each argument as
     * given; nothing here replaces null or checks formats.
     */
    public final String mobileAppId;
    public final String userId;
    public final String nameOnDevice;
    public final String lang;
    public final String facebookAppId;
    public final String privacyUrl;
    public final String cookieUrl;
    public final String playStoreUrl;
    public final String homeUrl;
    public final String email;
    public final String description;
    public final String mobilePhone;
    public final String slogan;
    public final String lastModified;
    public final String brandType;
    public final String inondaStationId;
    public final String shareUrl;
    public final String videoShareUrl;



    /**
     * Filled on the first toString call and reused afterwards; every field it reads is final, so
     * the stored text stays accurate.
     */
    private String cachedToString;

    /**
     * All eighteen parameters are Strings passed by position from Builder.build, so swapping two
     * of them would still compile but would put values into the wrong fields.
     */
    public RadioInfo(String mobileAppId, String userId, String nameOnDevice, String lang, String facebookAppId,
                     String privacyUrl, String cookieUrl, String playStoreUrl, String homeUrl, String email,
                     String description, String mobilePhone, String slogan, String lastModified, String brandType,
                     String inondaStationId, String shareUrl, String videoShareUrl) {
        this.mobileAppId = mobileAppId;
        this.userId = userId;
        this.nameOnDevice = nameOnDevice;
        this.lang = lang;
        this.facebookAppId = facebookAppId;
        this.privacyUrl = privacyUrl;
        this.cookieUrl = cookieUrl;
        this.playStoreUrl = playStoreUrl;
        this.homeUrl = homeUrl;
        this.email = email;
        this.description = description;
        this.mobilePhone = mobilePhone;
        this.slogan = slogan;
        this.lastModified = lastModified;
        this.brandType = brandType;
        this.inondaStationId = inondaStationId;
        this.shareUrl = shareUrl;
        this.videoShareUrl = videoShareUrl;



    }

    /**
     * Two instances are equal when mobileAppId and lastModified match, compared null-safely with
     * Objects.equals; the exact class check rejects any object of another type.
     */
    @Override
    public boolean equals(Object object) {

        if (this == object) {
            return true;
        }

        if (object == null) {
            return false;
        }

        if (RadioInfo.class != object.getClass()) {
            return false;
        }

        RadioInfo radioInfo = (RadioInfo)object;
        return (Objects.equals(mobileAppId, radioInfo.mobileAppId))
                && (Objects.equals(lastModified, radioInfo.lastModified));
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal instances always share a hash
        // code; a field added to equals must be added here too.
        return (Objects.hash(mobileAppId, lastModified));
    }

    @Override
    public String toString() {

        // Built on first use; shareUrl and videoShareUrl are not part of this text.
        if (cachedToString == null) {
            cachedToString = "RadioInfo{"
                    + "mobileAppId='" + mobileAppId + '\''
                    + ", userId='" + userId + '\''
                    + ", nameOnDevice='" + nameOnDevice + '\''
                    + ", lang='" + lang + '\''
                    + ", facebookAppId='" + facebookAppId + '\''
                    + ", privacyUrl='" + privacyUrl + '\''
                    + ", cookieUrl='" + cookieUrl + '\''
                    + ", playStoreUrl='" + playStoreUrl + '\''
                    + ", homeUrl='" + homeUrl + '\''
                    + ", email='" + email + '\''
                    + ", description='" + description + '\''
                    + ", mobilePhone='" + mobilePhone + '\''
                    + ", slogan='" + slogan + '\''
                    + ", lastModified='" + lastModified + '\''
                    + ", brandType='" + brandType + '\''
                    + ", inondaStationId='" + inondaStationId + '\''
                    + '}';
        }

        return cachedToString;
    }

    /**
     * Collects values field by field; only mobileAppId is required up front, and any setter left
     * uncalled leaves its field null in the built RadioInfo.
     */
    public static class Builder {


        private String mobileAppId;
        private String userId;
        private String nameOnDevice;
        private String lang;
        private String facebookAppId;
        private String privacyUrl;
        private String cookieUrl;
        private String androidStoreUrl;
        private String homeUrl;
        private String email;
        private String description;
        private String mobilePhone;
        private String slogan;
        private String brandType;
        private String lastModified;
        private String inondaStationId;
        private String shareUrl;
        private String videoShareUrl;

        /**
         * Package-private; outside the package, instances come from of or fromJson.
         */
        Builder(String mobileAppId) {
            this.mobileAppId = mobileAppId;
        }

        public static Builder of(String mobileAppId) {
            return new Builder(mobileAppId);
        }

        /**
         * Throws JSONException when "MobileAppId" is absent. Every other key is optional, and
         * optString yields an empty string for a missing key, so those fields end up "" rather
         * than null.
         */
        public static Builder fromJson(JSONObject json) throws JSONException {
            Builder builder = Builder.of(json.getString("MobileAppId"));
            builder.setUserId(json.optString("UserId"));
            builder.setNameOnDevice(json.optString("NameOnDevice"));
            builder.setLang(json.optString("Lang"));
            builder.setFacebookAppId(json.optString("FacebookAppId"));
            builder.setPrivacyUrl(json.optString("PrivacyUrl"));
            builder.setCookieUrl(json.optString("CookieUrl"));
            builder.setAndroidStoreUrl(json.optString("AndroidStoreUrl"));
            builder.setHomeUrl(json.optString("HomeUrl"));
            builder.setEmail(json.optString("Email"));
            builder.setDescription(json.optString("Description"));
            builder.setMobilePhone(json.optString("MobilePhone"));
            builder.setSlogan(json.optString("Slogan"));
            builder.setLastModified(json.optString("LastModified"));
            // "BrandType" is stored as brandType and reaches RadioInfo.brandType.
            builder.setBrandType(json.optString("BrandType"));
            // The "InondaStationId" value goes through setInondaStationId and ends up in
            // RadioInfo.inondaStationId, since build passes inondaStationId in that position.
            builder.setInondaStationId(json.optString("InondaStationId"));
            // shareUrl and videoShareUrl have no setters and are assigned directly on the
            // builder's fields.
            builder.shareUrl = json.optString("ShareUrl");
            builder.videoShareUrl = json.optString("VideoShareUrl");



            return builder;
        }

        /**
         * Each setter stores its argument and returns this so calls can be chained; setters may be
         * called in any order.
         */
        public Builder setLastModified(String lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder setCookieUrl(String cookieUrl) {
            this.cookieUrl = cookieUrl;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder setFacebookAppId(String facebookAppId) {
            // String.valueOf turns a null argument into the four-letter text "null", so
            // facebookAppId is never null after this setter runs.
            this.facebookAppId = String.valueOf(facebookAppId);
            return this;
        }

        public Builder setHomeUrl(String homeUrl) {
            this.homeUrl = homeUrl;
            return this;
        }

        public Builder setInondaStationId(String inondaStationId) {
            // The texts "null" and "0" both count as no station id and become "". For example, "0"
            // gives "" and "4821" stays "4821". A null argument throws NullPointerException at the
            // first equals call; fromJson never passes null because optString does not return
            // null.
            inondaStationId = (inondaStationId.equals("null") || inondaStationId.equals("0")) ?
                    "": inondaStationId;
            this.inondaStationId = inondaStationId;

            return this;
        }

        public Builder setLang(String lang) {
            this.lang = lang;
            return this;
        }

        public Builder setBrandType(String brandType) {
            this.brandType = brandType;
            return this;
        }

        public Builder setMobilePhone(String mobilePhone) {
            this.mobilePhone = mobilePhone;
            return this;
        }

        public Builder setNameOnDevice(String nameOnDevice) {
            this.nameOnDevice = nameOnDevice;
            return this;
        }

        public Builder setAndroidStoreUrl(String androidStoreUrl) {
            this.androidStoreUrl = androidStoreUrl;
            return this;
        }

        public Builder setPrivacyUrl(String privacyUrl) {
            this.privacyUrl = privacyUrl;
            return this;
        }

        public Builder setSlogan(String slogan) {
            this.slogan = slogan;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        /**
         * Argument order follows the RadioInfo constructor, so androidStoreUrl becomes
         * playStoreUrl.
         */
        public RadioInfo build() {
            // Each call creates a new RadioInfo from the current values, so the builder can be
            // changed and built again.
            return new RadioInfo(mobileAppId, userId, nameOnDevice, lang, facebookAppId, privacyUrl, cookieUrl,
                    androidStoreUrl, homeUrl, email, description, mobilePhone, slogan, lastModified, brandType, inondaStationId,
                    shareUrl, videoShareUrl);
        }

    }
}
