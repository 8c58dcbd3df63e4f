/*
 * Turns an RSS feed held as JSON (rss, then channel, then item) into immutable NewsItem values and
 * can group them into a sorted map by category. parseItems hands each item object to
 * Builder.parse, which passes most text fields through AppUtils.htmlToSpanned and pulls the video
 * link, and the image url when no enclosure is given, out of the description's HTML.
 * groupByCategory reads the news tab's layoutType from the application's radio result, so that
 * result must be loaded before it is called. Equality rests on the title alone.
 */
package com.telvenia.radioxdevel.model;

import android.util.Log;

import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringEscapeUtils;

public final class NewsItem implements Serializable {
    private static final String TAG = NewsItem.class.getSimpleName();

    public final String title;
    public final String videoLink;
    public final String category;
    public final String link;
    public final String pubDate;
    public final String url;
    public final String imageUrl;

    /**
     * Filled on the first toString call and reused; every other field is final, so the cached text
     * stays accurate. It is not transient, so it is serialized with the item.
     */
    private String cachedString;

    public NewsItem(String title, String description, String videoLink, String category, String link, String pubDate, String url) {
        this.title = title;
        this.imageUrl = description;
        this.videoLink = videoLink;
        this.category = category;
        this.link = link;
        this.pubDate = pubDate;
        this.url = url;
    }

    public static ArrayList<NewsItem> parseItems(JSONObject news) throws JSONException {
        ArrayList<NewsItem> itemArrayList = new ArrayList<>();
        // A NullPointerException anywhere in the loop is logged and the items built up to that
        // point are returned, while a JSONException, such as a missing rss, channel or item key,
        // propagates to the caller.
        try {
            JSONArray newsArray = news.getJSONObject("rss").getJSONObject("channel").getJSONArray("item");

            for (int index = 0; index < newsArray.length(); index++) {
                NewsItem newsItem = NewsItem.Builder.parse(newsArray.getJSONObject(index)).build();
                itemArrayList.add(newsItem);
            }
        } catch (NullPointerException nullPointerException) {
            Log.e(TAG, nullPointerException.toString());
        }

        return itemArrayList;
    }

    public static TreeMap<String, ArrayList<NewsItem>> parseCategorizedItems(JSONObject news) throws JSONException {
        return groupByCategory(parseItems(news));
    }

    /**
     * Keys are sorted by String order. Example: items a, b, c with categories Sport, Local, Sport
     * give {Local=[b], Sport=[a, c]}, each list keeping feed order.
     */
    public static TreeMap<String, ArrayList<NewsItem>> groupByCategory(ArrayList<NewsItem> newsList) {
        TreeMap<String, ArrayList<NewsItem>> newsMap = new TreeMap<>();

        RadioView newsTab = RadioTelveniaApplication.getRadioResult().getNewsTab();
        // In singleCategory layout the given list itself, not a copy, becomes the only entry under
        // "News", so later changes to either show in both.
        if (newsTab.layoutType.equals("singleCategory")) {
            newsMap.put("News", newsList);
        } else {
            for (NewsItem newsItem : newsList) {
                ArrayList<NewsItem> groupList;

                if (!newsMap.keySet().contains(newsItem.category)) {
                    groupList = new ArrayList<>();
                } else {
                    groupList = newsMap.get(newsItem.category);
                }

                groupList.add(newsItem);
                newsMap.put(newsItem.category, groupList);
            }
        }

        return newsMap;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NewsItem newsItem = (NewsItem) o;

        // Items with the same title are equal whatever their other fields, matching hashCode, so a
        // HashSet keeps only one of them.
        return title != null ? title.equals(newsItem.title) : newsItem.title == null;
    }

    @Override
    public int hashCode() {
        return this.title != null ? this.title.hashCode() : 0;
    }

    @Override
    public String toString() {
        if (this.cachedString == null) {
            this.cachedString = "News{" +
                    "title='" + title + '\'' +
                    ", videoLink='" + videoLink + '\'' +
                    ", category='" + category + '\'' +
                    ", link='" + link + '\'' +
                    ", pubDate='" + pubDate + '\'' +
                    ", url='" + url + '\'' +
                    '}';
        }

        return this.cachedString;
    }

    /**
     * Builder class for NewsItems, while a mandatory title exists.
     */
    public static class Builder {
        private String title;
        private String description;
        private String category;
        private String link;
        private String pubDate;
        private String url;
        private String videoLink;

        Builder(String title) {
            this.title = title;
        }

        public static Builder of(String title) {
            return new Builder(AppUtils.htmlToSpanned(title));
        }

        public static Builder parse(JSONObject jsonObject) throws JSONException {
            Builder builder = Builder.of(jsonObject.optString("title"));
            // The raw description feeds setDescription, setVideoLink and, below, the image
            // fallback, so the same HTML is read three ways.
            builder.setDescription(jsonObject.optString("description"));
            builder.setVideoLink(jsonObject.optString("description"));
            builder.setCategory(jsonObject.optString("category"));
            builder.setLink(jsonObject.optString("link"));
            builder.setPubDate(jsonObject.optString("pubDate"));

            // The enclosure may be a single object or an array; from an array the first object
            // whose type contains "image" is taken. An array entry without a "type" key makes
            // getString throw a JSONException out of parse.
            JSONObject enclosureObject = jsonObject.optJSONObject("enclosure");
            if (enclosureObject == null) {
                JSONArray enclosureArray = jsonObject.optJSONArray("enclosure");
                if(enclosureArray != null) {
                    for (int i = 0; i < enclosureArray.length(); i ++) {
                        JSONObject enclosureTempObject = enclosureArray.optJSONObject(i);
                        if(enclosureTempObject != null && enclosureTempObject.getString("type").contains("image")) {
                            enclosureObject = enclosureTempObject;
                            break;
                        }
                    }

                }
            }
            // With neither an enclosure nor a non-empty description, url stays null.
            if(enclosureObject != null) {
                builder.setUrl(enclosureObject.optString("url"));
            } else if(!jsonObject.optString("description").equals("")) {
                // no enclosure: take the url from the description's <img> tag
                builder.setUrlOrImage(jsonObject.optString("description"), true);
            }

            return builder;
        }

        public Builder setCategory(String content) {
            String contentStringParsed = content;

            // The category may arrive as JSON array text such as [{"content":"Sport"}], whose
            // first object's content is used; plain text like "Sport" fails to parse, is logged
            // and kept as is, and an empty array also fails at getJSONObject(0) and keeps the raw
            // text.
            try {
                JSONArray contentArray = new JSONArray(content);
                JSONObject contentObject = contentArray.getJSONObject(0);
                contentStringParsed = contentObject.getString("content");
            } catch(JSONException exception) {
                Log.e(TAG, exception.toString());
            }

            this.category = AppUtils.htmlToSpanned(contentStringParsed);

            return this;
        }

        public Builder setDescription(String description) {
            this.description = AppUtils.htmlToSpanned(description);

            return this;
        }

        public Builder setUrl(String url) {
            return setUrlOrImage(url, false);
        }

        public Builder setUrlOrImage(String url, boolean isImage) {
            String finalUrl = url;

            if(isImage) {
                try {
                    // Cuts from just after "<img " to the first quote followed by a space,
                    // unescapes entities, then keeps what follows ' src="'. Example: <img width=10
                    // src="a.jpg" /> cuts to width=10 src="a.jpg" and yields a.jpg. If that
                    // quote-space pair is missing the end index is -1, substring throws, and the
                    // url becomes "".
                    finalUrl = StringEscapeUtils.unescapeHtml4(url.substring(url.indexOf("<img ") + 5, url.indexOf("\" ")));
                    finalUrl = finalUrl.substring(finalUrl.indexOf(" src=\"") + 6);
                } catch(StringIndexOutOfBoundsException exception) {
                    finalUrl = "";
                    Log.e(NewsItem.TAG, exception.toString());
                }
            }

            this.url = AppUtils.htmlToSpanned(finalUrl);

            return this;
        }

        public Builder setLink(String link) {
            this.link = AppUtils.htmlToSpanned(link);

            return this;
        }

        public Builder setPubDate(String pubDate) {
            this.pubDate = AppUtils.htmlToSpanned(pubDate);

            return this;
        }
        
        /**
         * Takes the text between "src='" (single quote) and "'>"; any failure leaves the video link as
         * "".
         */
        public Builder setVideoLink(String description) {
            String videoLinkFinal;
            try{
                // Example: <iframe src='v.mp4'> gives v.mp4 after unescaping; the "'>" search
                // starts at index 0, so the first "'>" must come after the src attribute for the
                // cut to work.
                videoLinkFinal = StringEscapeUtils.unescapeHtml4(description.substring(description.indexOf("src=\'") + 5, description.indexOf("\'>", 0)));
            } catch (Exception e) {
                Log.e(NewsItem.TAG, e.toString());
                videoLinkFinal = "";
            }

            this.videoLink = videoLinkFinal;

            return this;
        }

        public NewsItem build() {
            return new NewsItem(title, description, videoLink, category, link, pubDate, url);
        }
    }
}
