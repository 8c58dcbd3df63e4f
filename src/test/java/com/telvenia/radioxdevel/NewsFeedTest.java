/*
 * Checks the RSS parsing without launching the app. items wraps item markup in an rss/channel
 * envelope, converts it with xmlToJson, and reads it with parseItems. The cases cover one item,
 * several items with images from enclosures or descriptions, and inputs that give no items.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.*;

import com.telvenia.radioxdevel.model.NewsItem;
import com.telvenia.radioxdevel.utils.AppUtils;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The rules the news screens rest on: AppUtils.xmlToJson turns RSS text into rss.channel.item[] and
 * NewsItem.parseItems reads the items from it (no app launch).
 */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest {

    private static List<NewsItem> items(String itemsXml) throws JSONException {
        // The channel title keeps the channel non-empty even when no items are given.
        String rss = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>T</title>"
                + itemsXml + "</channel></rss>";
        return NewsItem.parseItems(AppUtils.xmlToJson(rss));
    }

    @Test
    public void aSingleItemIsStillAList() throws JSONException {
        // &amp;eacute; unescapes in XML to the entity text, which must come out as "é"; of the two
        // categories only the first is kept.
        List<NewsItem> one = items("<item><title>Caf&amp;eacute; news</title>"
                + "<category domain=\"http://x/\">Music</category><category>Other</category>"
                + "<link>http://x/a</link><pubDate>Mon, 06 May 2024 08:30:00 +0200</pubDate>"
                + "<enclosure url=\"http://x/a.png\" type=\"image/png\" length=\"1\" /></item>");
        // A lone item, which a converter may give as an object rather than an array, must still
        // come back as a list of one.
        assertEquals(1, one.size());
        NewsItem item = one.get(0);
        assertEquals("Café news", item.title);
        assertEquals("Music", item.category);
        assertEquals("http://x/a", item.link);
        assertEquals("Mon, 06 May 2024 08:30:00 +0200", item.pubDate);
        assertEquals("http://x/a.png", item.url);
    }

    @Test
    public void severalItemsWithImagesFromEnclosuresOrDescription() throws JSONException {
        List<NewsItem> several = items(
                "<item><title>A</title><category>City</category>"
                        + "<description><![CDATA[<img src=\"http://x/b.png\" alt=\"b\" /><p>text</p>]]></description></item>"
                + "<item><title>B</title><category>Music</category>"
                        + "<description><![CDATA[<iframe src='http://x/v.mp4'></iframe>]]></description>"
                        + "<enclosure url=\"http://x/v.mp3\" type=\"audio/mpeg\" />"
                        + "<enclosure url=\"http://x/c.png\" type=\"image/png\" /></item>");
        assertEquals(2, several.size());
        assertEquals("City", several.get(0).category);
        // With no enclosure, the image comes from the img src in the description, and no iframe
        // leaves videoLink empty rather than null.
        assertEquals("http://x/b.png", several.get(0).url);
        assertEquals("", several.get(0).videoLink);
        assertEquals("Music", several.get(1).category);
        // Of the two enclosures, the image/png one is taken and the audio/mpeg one is skipped,
        // while the iframe src gives the video link.
        assertEquals("http://x/c.png", several.get(1).url);
        assertEquals("http://x/v.mp4", several.get(1).videoLink);
    }

    @Test
    public void aFeedWithoutItemsOrBrokenTextGivesTheCaughtJsonException() {
        // An empty channel and truncated markup both throw JSONException, the exception the caller
        // catches.
        assertThrows(JSONException.class, () -> items(""));
        assertThrows(JSONException.class, () -> NewsItem.parseItems(AppUtils.xmlToJson("<rss><channel><item><title>A")));
        // Text that is not XML converts to an empty JSON object instead of throwing.
        assertEquals(0, AppUtils.xmlToJson("not xml").length());
    }
}
