/*
 * Opens Settings on the account tab and flips the autoplay and meter switches. It checks that each
 * switch starts on and that each click writes false under its preference key in the default
 * SharedPreferences. It checks that the notifications switch shows the granted state and that
 * touching it starts the system's app notification settings for this package. Finally it leaves
 * Settings for Favorites and comes back, expecting both switches to be rebuilt from the kept
 * preferences.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import android.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radiocafe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Account tab, Settings: autoplay and meter switches kept in preferences; the notifications switch. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

    @Test
    public void switchesKeptInPreferences() {
        server = startServer();
        MainActivity main = launchMain();
        // The switches are checked against the default SharedPreferences under the keys held in
        // the sp_key_settings_* strings.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        String autoplayKey = main.getString(R.string.sp_key_settings_autoplay);
        String meterKey = main.getString(R.string.sp_key_settings_meter);
        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(MainActivity.accountTab).select();
        openSettings(main);

        // both switches start on (the defaults) and write what the user sets
        SwitchCompat autoplay = main.findViewById(R.id.settings_autoplay_switch);
        SwitchCompat meter = main.findViewById(R.id.settings_meter_switch);
        assertEquals(View.VISIBLE, main.findViewById(R.id.settings_meter_layout).getVisibility());
        // Both switches start checked, which are the defaults this test expects.
        assertTrue(autoplay.isChecked());
        assertTrue(meter.isChecked());
        autoplay.performClick();
        meter.performClick();
        // Reading with a default of true means a false value can only come from a write made by
        // the click.
        assertFalse(prefs.getBoolean(autoplayKey, true));
        assertFalse(prefs.getBoolean(meterKey, true));

        // the notifications switch shows the permission state; touching it opens the system settings
        SwitchCompat push = main.findViewById(R.id.settings_onesignal_switch);
        assertEquals(View.VISIBLE, main.findViewById(R.id.settings_onesignal_layout).getVisibility());
        // The permission state is applied to the switch asynchronously, so it is polled for up to
        // 2 s.
        assertTrue(waitUntil(push::isChecked, 2000));
        assertEquals(main.getString(R.string.settings_onesignal_on), String.valueOf(push.getText()));
        // Drains every intent already queued, so the next one read is the one the touch starts.
        while (nextStartedActivity() != null) {
            // drop earlier intents
        }
        long now = SystemClock.uptimeMillis();
        // The switch is sent a raw ACTION_DOWN touch rather than a click, and that touch alone
        // must start the system settings intent.
        push.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Intent system = nextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, system.getAction());
        // The system screen is pointed at this app through EXTRA_APP_PACKAGE.
        assertEquals(main.getPackageName(), system.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // back to Favorites and again to Settings: the switches show the kept values
        ((TabLayout) main.findViewById(R.id.user_tab_layout)).getTabAt(0).select();
        // Waiting for the Settings views to disappear shows that they were torn down, so the
        // lookups below find newly built switches.
        assertTrue(waitUntil(() -> main.findViewById(R.id.settings_autoplay_switch) == null, 5000));
        openSettings(main);
        assertFalse(((SwitchCompat) main.findViewById(R.id.settings_autoplay_switch)).isChecked());
        assertFalse(((SwitchCompat) main.findViewById(R.id.settings_meter_switch)).isChecked());
    }

    /**
     * Waits for the account tab's inner tab layout, selects its tab 1 (Settings) and waits for the
     * autoplay switch to exist.
     */
    private static void openSettings(MainActivity main) {
        assertTrue(waitUntil(() -> main.findViewById(R.id.user_tab_layout) != null, 5000));
        ((TabLayout) main.findViewById(R.id.user_tab_layout)).getTabAt(1).select();
        assertTrue(waitUntil(() -> main.findViewById(R.id.settings_autoplay_switch) != null, 5000));
    }
}
