/*
 * Immutable pair of a social link type and its link, filled from JSON through the nested Builder;
 * equality, hashing and the cached toString text use both fields.
 */
package com.telvenia.radioxdevel.model;

import java.io.Serializable;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class RadioSocial implements Serializable {
    public final String type;
    public final String link;

    /**
     * Filled on the first toString call; both fields are final, so the stored text stays valid.
     */
    private String cachedToString;

    public RadioSocial(String type, String link) {
        this.type = type;
        this.link = link;
    }

    public static class Builder {

        private String type;
        private String link;

        /**
         * Package-private; callers use of or fromJson.
         */
        Builder(String type) {
            this.type = type;
        }

        public static Builder of(String type) {
            return new Builder(type);
        }

        /**
         * "Type" is required, and JSONException is thrown when it is absent; a missing "Link"
         * becomes "" through optString.
         */
        public static Builder fromJson(JSONObject json) throws JSONException {
            Builder builder = Builder.of(json.getString("Type"));
            builder.setLink(json.optString("Link"));
            return builder;
        }

        public Builder setLink(String link) {
            this.link = link;
            return this;
        }

        public RadioSocial build() {
            return new RadioSocial(this.type, this.link);
        }

    }

    @Override
    public boolean equals(Object object) {

        if (this == object) {
            return true;
        }

        if (object == null) {
            return false;
        }

        if (RadioSocial.class != object.getClass()) {
            return false;
        }

        RadioSocial radioSocial = (RadioSocial)object;
        return (Objects.equals(type, radioSocial.type))
                && (Objects.equals(link, radioSocial.link));

    }

    @Override
    public int hashCode() {
        return (Objects.hash(type, link));
    }

    @Override
    public String toString() {

        if (cachedToString == null) {
            cachedToString = "RadioSocial{"
                    + "type='" + type + '\''
                    + ", link='" + link + '\''
                    + '}';
        }

        return cachedToString;
    }
}
