/*
 * Parses a broadcast schedule from JSON into Planning entries grouped by day key. parseByDay finds
 * the "days" object either at the top level or under "result", and hands each day's array to
 * parsePlannings, which builds one entry per element through Builder.parse. Builder.parse copies
 * string fields verbatim, so a missing key becomes an empty string rather than null. Equality and
 * hashing cover all seven fields.
 */
package com.telvenia.radioxdevel.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Planning implements Serializable {
    public final String title;
    public final String shortDescription;
    public final String description;
    public final String thumbnail;
    public final String image;
    public final String hourStart;
    public final String hourEnd;

    /**
     * Filled on the first toString call and reused; all other fields are final, so it stays
     * accurate.
     */
    private String cachedString;

    public Planning(String title, String hourStart, String hourEnd, String shortDescription, String description, String thumbnail, String image) {
        this.hourStart = hourStart;
        this.hourEnd = hourEnd;
        this.title = title;
        this.shortDescription = shortDescription;
        this.description = description;
        this.thumbnail = thumbnail;
        this.image = image;
    }

    public static HashMap<String, ArrayList<Planning>> parseByDay(JSONObject planning) throws JSONException {
        HashMap<String, ArrayList<Planning>> planningMap = new HashMap<>();

        // optJSONObject returns null when "days" is absent or not an object, and only then is the
        // nested result.days path tried; there getJSONObject throws a JSONException if either
        // level is missing.
        JSONObject planningDays = planning.optJSONObject("days");
        if (planningDays == null) {
            planningDays = planning.getJSONObject("result").getJSONObject("days");
        }
        if (planningDays != null) {
            // Each key, such as a date string, maps to that day's entries, and each value must be
            // a JSON array of objects. The HashMap keeps no key order, so callers needing days in
            // sequence must sort the keys.
            for (Iterator<String> it = planningDays.keys(); it.hasNext(); ) {
                String planningDateString = it.next();
                planningMap.put(planningDateString, parsePlannings(planningDays.optJSONArray(planningDateString)));
            }
        }

        return planningMap;
    }

    public static ArrayList<Planning> parsePlannings(JSONArray result) throws JSONException {
        ArrayList<Planning> resultList = new ArrayList<>();

        // Entries keep array order; an element that is not an object makes getJSONObject throw,
        // and the whole parse fails.
        for (int index = 0; index < result.length(); index++) {
            JSONObject planningObject = result.getJSONObject(index);

            resultList.add(Planning.Builder.parse(planningObject).build());
        }

        return resultList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Planning planning = (Planning) o;

        // Two entries match only when every field matches, nulls matching nulls; hashCode folds
        // the same seven fields in the same order, so equal entries hash alike.
        return (this.hourStart != null ? this.hourStart.equals(planning.hourStart) : planning.hourStart == null) &&
                (this.hourEnd != null ? this.hourEnd.equals(planning.hourEnd) : planning.hourEnd == null) &&
                (this.title != null ? this.title.equals(planning.title) : planning.title == null) &&
                (this.shortDescription != null ? this.shortDescription.equals(planning.shortDescription) : planning.shortDescription == null) &&
                (this.description != null ? this.description.equals(planning.description) : planning.description == null) &&
                (this.thumbnail != null ? this.thumbnail.equals(planning.thumbnail) : planning.thumbnail == null) &&
                (this.image != null ? this.image.equals(planning.image) : planning.image == null);
    }

    @Override
    public int hashCode() {
        // Starting from hourStart's hash, each next field's hash (0 for null) is added after
        // multiplying the running value by 31.
        int result = (this.hourStart != null ? this.hourStart.hashCode() : 0);
        result = 31 * result + (this.hourEnd != null ? this.hourEnd.hashCode() : 0);
        result = 31 * result + (this.title != null ? this.title.hashCode() : 0);
        result = 31 * result + (this.shortDescription != null ? this.shortDescription.hashCode() : 0);
        result = 31 * result + (this.description != null ? this.description.hashCode() : 0);
        result = 31 * result + (this.thumbnail != null ? this.thumbnail.hashCode() : 0);
        result = 31 * result + (this.image != null ? this.image.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        if (this.cachedString == null) {
            this.cachedString = "Planning{" +
                    "hourStart='" + hourStart + '\'' +
                    ", hourEnd='" + hourEnd + '\'' +
                    ", title='" + title + '\'' +
                    ", shortDescription='" + shortDescription + '\'' +
                    ", description='" + description + '\'' +
                    ", thumbnail='" + thumbnail + '\'' +
                    ", image='" + image + '\'' +
                    '}';
        }

        return this.cachedString;
    }

    /**
     * Builder class for Plannings, where the title is mandatory.
     */
    public static class Builder {
        private String title;
        private String hourEnd;
        private String hourStart;
        private String shortDescription;
        private String description;
        private String thumbnail;
        private String image;

        Builder(String title) {
            this.title = title;
        }

        public static Builder of(String title) {
            return new Builder(title);
        }

        public static Builder parse(JSONObject jsonObject) {
            // Keys mix styles: hour_start and hour_end are snake case while shortDescription is
            // camel case; each missing key yields "" from optString.
            Builder builder = Builder.of(jsonObject.optString("title"));
            builder.setHourStart(jsonObject.optString("hour_start"));
            builder.setHourEnd(jsonObject.optString("hour_end"));
            builder.setShortDescription(jsonObject.optString("shortDescription"));
            builder.setDescription(jsonObject.optString("description"));
            builder.setThumbnail(jsonObject.optString("thumbnail"));
            builder.setImage(jsonObject.optString("image"));

            return builder;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setHourEnd(String hourEnd) {
            this.hourEnd = hourEnd;
            return this;
        }

        public Builder setHourStart(String hourStart) {
            this.hourStart = hourStart;
            return this;
        }

        public Builder setImage(String image) {
            this.image = image;
            return this;
        }

        public Builder setShortDescription(String shortDescription) {
            this.shortDescription = shortDescription;
            return this;
        }

        public Builder setThumbnail(String thumbnail) {
            this.thumbnail = thumbnail;
            return this;
        }

        public Planning build() {
            return new Planning(title, hourStart, hourEnd, shortDescription, description, thumbnail, image);
        }
    }
}
