/*
 * Checks Planning.parseByDay without launching the app. One day table is wrapped as a top-level
 * "days" key and as "result.days", and each must give the same programmes. A feed without days
 * must throw JSONException.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.*;

import com.telvenia.radioxdevel.model.Planning;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The rule the schedule and the dashboard's on-air block rest on: Planning.parseByDay reads the days from
 * "days" or "result.days", each programme with its own start and end hours (no app launch).
 */
@RunWith(RobolectricTestRunner.class)
public class PlanningFeedTest {
    /**
     * Monday has two programmes, the second without the optional fields; Tuesday is empty and must
     * still appear as a key.
     */
    private static final String DAYS = "{\"mon\":[{\"title\":\"Night\",\"hour_start\":\"00:00\",\"hour_end\":\"05:59\","
            + "\"shortDescription\":\"s\",\"description\":\"d\",\"thumbnail\":\"t\",\"image\":\"i\"},"
            + "{\"title\":\"Morning\",\"hour_start\":\"06:00\",\"hour_end\":\"09:59\"}],\"tue\":[]}";

    @Test
    public void daysAtTopOrUnderResult() throws JSONException {
        for (String feed : new String[] {"{\"days\":" + DAYS + "}", "{\"success\":true,\"result\":{\"days\":" + DAYS + "}}"}) {
            HashMap<String, ArrayList<Planning>> byDay = Planning.parseByDay(new JSONObject(feed));
            // Two keys: an empty day stays in the map.
            assertEquals(feed, 2, byDay.size());
            assertTrue(byDay.get("tue").isEmpty());
            Planning night = byDay.get("mon").get(0);
            // Equality with a built Planning relies on Planning.equals comparing all seven fields.
            assertEquals(new Planning("Night", "00:00", "05:59", "s", "d", "t", "i"), night);
            assertEquals("Morning", byDay.get("mon").get(1).title);
            assertEquals("06:00", byDay.get("mon").get(1).hourStart);
            assertEquals("09:59", byDay.get("mon").get(1).hourEnd);
        }
    }

    @Test
    public void aFeedWithoutDaysGivesTheCaughtJsonException() {
        // "result" without "days" throws JSONException, the exception the caller catches.
        assertThrows(JSONException.class, () -> Planning.parseByDay(new JSONObject("{\"result\":{}}")));
    }
}
