/*
 * Hands small JSON literals straight to RadioBanner.parseBanners and
 * RadioFrequency.parseFrequencies, with no server or activity, and checks which entries survive
 * and what their missing fields default to.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.*;

import com.telvenia.radioxdevel.model.RadioBanner;
import com.telvenia.radioxdevel.model.RadioFrequency;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The feed rules banners and frequencies rest on, with odd entries. */
@RunWith(RobolectricTestRunner.class)
public class BannerFrequencyParsingTest {

    @Test
    public void bannersWithoutImageOrLinkAreSkippedAndNoItemsMeansNoBanners() throws Exception {
        // Of the five items only i4 and i5 carry both a non-empty image_url and a link; the first
        // has no image_url, the second an empty one, the third no link. The timer '7' is a string
        // and is still expected back as the Integer 7.
        List<RadioBanner> banners = RadioBanner.parseBanners(new JSONObject("{items:["
                + "{link:'l1', timer:3}, {image_url:'', link:'l2'}, {image_url:'i3'}, {image_url:'i4', link:'l4', timer:'7'}, {image_url:'i5', link:'l5'}]}"));
        assertEquals(2, banners.size());
        assertEquals("i4", banners.get(0).imageUrl);
        assertEquals("l4", banners.get(0).link);
        assertEquals(Integer.valueOf(7), banners.get(0).timer);
        assertEquals(Integer.valueOf(0), banners.get(1).timer); // 0: the channel's BannerTimeout applies
        // An object with no items key gives an empty list, not an exception.
        assertTrue(RadioBanner.parseBanners(new JSONObject("{}")).isEmpty());
    }

    @Test
    public void frequencyNeedsDescAndDefaultsFreq() throws Exception {
        // A frequency with only desc is kept, and its freq comes back as the empty string.
        List<RadioFrequency> list = RadioFrequency.parseFrequencies(new JSONObject("{result:[{desc:'Milano'}]}"));
        assertEquals("Milano", list.get(0).desc);
        assertEquals("", list.get(0).freq);
        // Without desc the whole parse is expected to throw JSONException.
        assertThrows(JSONException.class, () -> RadioFrequency.parseFrequencies(new JSONObject("{result:[{freq:'101.5'}]}")));
    }
}
