/*
 * Opens the planning card and checks the day tabs and today's programme list against the same
 * planning.json the stub server serves. It then visits each weekday from tomorrow round to today,
 * opens that day's third programme and checks the detail text. There it confirms a reminder, which
 * must leave exactly one RTC_WAKEUP alarm set to the programme's next start as computed by at().
 * Firing the last alarm must post a notification on the planning channel, with the programme's
 * title and short description.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;
import static com.telvenia.radioxdevel.NewsTest.row;
import static com.telvenia.radioxdevel.NewsTest.waitForRows;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radiocafe.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;

/**
 * The menu planning card shows seven day tabs with today's selected and the day's
 * programmes; a programme's detail; "get notified" sets a wake-up alarm at the programme's next
 * start, and the alarm's broadcast posts the reminder. Expected values from
 * stubs/data/feeds/planning.json.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest extends AppTest {
    /**
     * Feed keys in tab order: index 0 is Monday, matching getDayOfWeek().getValue() - 1.
     */
    private static final String[] DAYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};

    @Test
    public void dayTabsDetailAndReminder() throws Exception {
        JSONObject days = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/feeds/planning.json")), "UTF-8")).getJSONObject("days");
        // Monday is 0 and Sunday is 6; for a Wednesday, getValue() is 3, so today is 2.
        int today = LocalDate.now().getDayOfWeek().getValue() - 1;
        server = startServer();
        MainActivity main = launchMain();
        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(MainActivity.menuTab).select();
        assertTrue(waitUntil(() -> main.findViewById(R.id.menu_planning_card_view) != null, 5000));
        main.findViewById(R.id.menu_planning_card_view).performClick();

        // seven day tabs, today's selected with its programmes, start times as HH:mm
        JSONArray todays = days.getJSONArray(DAYS[today]);
        // The row count the list is expected to reach is today's programme count from the feed.
        RecyclerView list = waitForRows(main, R.id.planning_list_recycler_view, todays.length());
        TabLayout dayTabs = main.findViewById(R.id.planning_tab_layout);
        assertEquals(7, dayTabs.getTabCount());
        assertEquals(today, dayTabs.getSelectedTabPosition());
        assertEquals(todays.getJSONObject(1).getString("title"), text(row(list, 1), R.id.planning_title_textview));
        // The list shows hour_start as given in the feed, in HH:mm form.
        assertEquals(todays.getJSONObject(1).getString("hour_start"), text(row(list, 1), R.id.planning_item_hour_start_textview));

        // each day from tomorrow on: its third programme's detail; get notified -> OK replaces the
        // one wake-up alarm, now on that weekday at the start time, within a week
        ShadowAlarmManager alarms = shadowOf(main.getSystemService(AlarmManager.class));
        String[] dayNames = main.getResources().getStringArray(R.array.planning_fragment_tab_names);
        JSONObject show = null;
        // i runs from 1 to 7, so day visits every weekday once, ending on today; for today = 2 the
        // days are 3, 4, 5, 6, 0, 1, 2.
        for (int i = 1; i <= 7; i++) {
            int day = (today + i) % 7;
            show = days.getJSONArray(DAYS[day]).getJSONObject(2);
            // From the second pass on, the previous pass left the detail screen open, so back
            // returns to the list first.
            if (i > 1) {
                main.findViewById(R.id.back_imagebutton).performClick();
                assertTrue(waitUntil(() -> main.findViewById(R.id.planning_tab_layout) != null, 5000));
            }
            TabLayout tabs = main.findViewById(R.id.planning_tab_layout);
            RecyclerView rows = waitForRows(main, R.id.planning_list_recycler_view, 6);
            tabs.getTabAt(day).select();
            // Waits until the new day's tab is selected and the list has applied its adapter
            // updates and layout, so row 2 belongs to that day and not the one shown before.
            assertTrue(waitUntil(() -> tabs.getSelectedTabPosition() == day && !rows.hasPendingAdapterUpdates() && !rows.isLayoutRequested(), 5000));
            row(rows, 2).performClick();
            assertTrue(waitUntil(() -> main.findViewById(R.id.planning_details_title_textview) != null, 5000));
            // The detail views are read from the whole window, so the lookup does not depend on
            // which fragment holds them.
            View detail = main.getWindow().getDecorView();
            assertEquals(show.getString("title"), text(detail, R.id.planning_details_title_textview));
            assertEquals(main.getString(R.string.planning_details_date_range, dayNames[day], show.getString("hour_start"), show.getString("hour_end")),
                    text(detail, R.id.planning_details_date_range_textview));
            assertEquals(show.getString("description"), text(detail, R.id.planning_details_description_textview));

            // The newest dialog so far is kept, so the wait below can tell when the reminder
            // dialog has opened.
            android.app.Dialog before = ShadowDialog.getLatestDialog();
            main.findViewById(R.id.planning_details_note_cardview).performClick();
            assertTrue(waitUntil(() -> ShadowDialog.getLatestDialog() != before, 5000));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            long startsAt = at(show.getString("hour_start"), day);
            // The trigger time must equal the next start from at(), to the millisecond.
            assertTrue(waitUntil(() -> !alarms.getScheduledAlarms().isEmpty() && alarms.getScheduledAlarms().get(0).getTriggerAtMs() == startsAt, 5000));
            // A single scheduled alarm after each pass shows that each confirmation replaced the
            // earlier alarm rather than adding one.
            assertEquals(1, alarms.getScheduledAlarms().size());
            assertEquals(AlarmManager.RTC_WAKEUP, alarms.getScheduledAlarms().get(0).getType());
        }

        // the alarm's broadcast posts the reminder on the planning channel
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        NotificationManager manager = main.getSystemService(NotificationManager.class);
        assertTrue(waitUntil(() -> shadowOf(manager).getAllNotifications().stream()
                .anyMatch(n -> "planning_notification_429".equals(n.getChannelId())), 5000));
        Notification reminder = shadowOf(manager).getAllNotifications().stream()
                .filter(n -> "planning_notification_429".equals(n.getChannelId())).findFirst().get();
        // The title is the programme title in double quotes, followed by a space and the
        // planning_content_title string.
        assertEquals("\"" + show.getString("title") + "\" " + main.getString(R.string.planning_content_title),
                reminder.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(show.getString("shortDescription"), reminder.extras.getString(Notification.EXTRA_TEXT));
    }

    /** The next start, after now, of hh:mm on the weekday with tab index day (0 = Monday). */
    private static long at(String hhmm, int day) {
        // With now a Wednesday 10:00 (index 2), day = 0 and "09:00": with() gives Wednesday 09:00,
        // and plusDays((0 - 2 + 7) % 7 = 5) gives Monday 09:00, which is after now and is
        // returned.
        ZonedDateTime now = ZonedDateTime.now();
        ZonedDateTime next = now.with(LocalTime.parse(hhmm)).plusDays((day - (now.getDayOfWeek().getValue() - 1) + 7) % 7);
        // When day is today and the time has passed, plusDays(0) leaves a moment before now, so a
        // week is added.
        return (next.isAfter(now) ? next : next.plusWeeks(1)).toInstant().toEpochMilli();
    }
}
