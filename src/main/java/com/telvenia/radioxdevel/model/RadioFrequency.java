/*
 * Parses a list of broadcast frequencies, each a description and a frequency string, from the
 * "result" array of a JSON object, one Builder.parse per element in array order.
 */
package com.telvenia.radioxdevel.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RadioFrequency implements Serializable {
    public final String desc;
    public final String freq;

    private String cachedString;

    public RadioFrequency(String desc, String freq) {
        this.desc = desc;
        this.freq = freq;
    }

    public static ArrayList<RadioFrequency> parseFrequencies(JSONObject result) throws JSONException {
        JSONArray dataInnerArray = result.getJSONArray("result");
        ArrayList<RadioFrequency> frequencies = new ArrayList<>();

        for (int i = 0; i < dataInnerArray.length(); i++) {
            RadioFrequency radioFrequency = Builder.parse(dataInnerArray.getJSONObject(i)).build();
            frequencies.add(radioFrequency);
        }

        return frequencies;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RadioFrequency that = (RadioFrequency) o;

        // equals and hashCode dereference both fields, so each must be non-null; parse ensures
        // this since getString throws on a missing "desc" and optString returns "" for a missing
        // "freq".
        return this.desc.equals(that.desc) && this.freq.equals(that.freq);
    }

    @Override
    public int hashCode() {
        int result = this.desc.hashCode();
        result = 31 * result + this.freq.hashCode();
        return result;
    }

    @Override
    public String toString() {
        if (this.cachedString == null) {
            this.cachedString = "RadioFrequence{" +
                    "desc='" + desc + '\'' +
                    ", freq='" + freq + '\'' +
                    '}';
        }

        return this.cachedString;
    }

    /**
     * Builder class for RadioFrequencies, where the description is mandatory.
     */
    public static class Builder {
        private String desc;
        private String freq;

        Builder(String desc) {
            this.desc = desc;
        }

        public static Builder of(String desc) {
            return new Builder(desc);
        }

        public static Builder parse(JSONObject jsonObject) throws JSONException {
            // "desc" is required: its absence throws a JSONException that aborts parseFrequencies,
            // while "freq" is optional.
            Builder builder = Builder.of(jsonObject.getString("desc"));
            builder.setFreq(jsonObject.optString("freq"));

            return builder;
        }

        public Builder setFreq(String freq) {
            this.freq = freq;
            return this;
        }

        public RadioFrequency build() {
            return new RadioFrequency(desc, freq);
        }
    }
}
