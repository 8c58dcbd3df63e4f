/*
 * Launches the app with notifications turned off and checks that the OneSignal client was
 * initialised with the app id of the first channel in the stub config. Through reflection it
 * checks the id and the application context held in OneSignal's static fields. It then opens
 * Settings on the account tab and expects the notifications switch to show the off state. Finally
 * it reads the log for Firebase event lines and confirms that no Facebook event was logged while
 * the Facebook scheme string is empty.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.tabs.TabLayout;
import com.onesignal.OneSignal;
import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.utils.MyOneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;


/**
 * At start the push client starts with the channel's OneSignal app id; Settings shows the
 * notification permission state. The app's events go to Firebase Analytics; Facebook events
 * stay off while fb_login_protocol_scheme is empty.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAnalyticsTest extends AppTest {

    @Test
    public void pushStartsWithChannelIdAndEventsAreLogged() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Permission is switched off before the activity starts, so Settings reads the off state
        // when it is built.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        server = startServer();
        MainActivity main = launchMain();

        // The stub config for station 429 is read straight from disk, so the expected app id comes
        // from the same data the server serves.
        JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/config-429.json")), "UTF-8"));
        String appId = config.getJSONObject("Result").getJSONArray("Channels").getJSONObject(0).getString("OneSignalAppId");
        assertTrue(MyOneSignal.isAppInitialized());
        // OneSignal keeps the app id and context in static fields with no public getter, so they
        // are read through reflection.
        assertEquals(appId, ReflectionHelpers.getStaticField(OneSignal.class, "appId"));
        assertSame(app, ReflectionHelpers.getStaticField(OneSignal.class, "appContext"));

        // account tab, Settings: the notifications row shows that the permission is off
        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(MainActivity.accountTab).select();
        assertTrue(waitUntil(() -> main.findViewById(R.id.user_tab_layout) != null, 5000));
        ((TabLayout) main.findViewById(R.id.user_tab_layout)).getTabAt(1).select();
        assertTrue(waitUntil(() -> main.findViewById(R.id.settings_onesignal_switch) != null, 5000));
        SwitchCompat push = main.findViewById(R.id.settings_onesignal_switch);
        assertEquals(View.VISIBLE, main.findViewById(R.id.settings_onesignal_layout).getVisibility());
        // The switch label is updated asynchronously, so it is polled for up to 2 s until it shows
        // the off text.
        assertTrue(waitUntil(() -> main.getString(R.string.settings_onesignal_off).equals(String.valueOf(push.getText())), 2000));
        assertFalse(push.isChecked());

        // analytics: the start and the screens went through Firebase without error; no Facebook events
        assertNotNull(RadioTelveniaApplication.getAnalytics());
        // Keeps only the message text of each entry logged under the application's tag, so whole
        // event lines can be matched.
        List<String> logged = ShadowLog.getLogsForTag("RadioTelveniaApplication").stream().map(l -> l.msg).collect(Collectors.toList());
        assertTrue(logged.toString(), logged.containsAll(List.of("firebaseEvent APP_start", "firebaseEvent ONAIR_display")));
        // An empty fb_login_protocol_scheme is the condition under which the next line expects no
        // Facebook event lines in MainActivity's log.
        assertEquals("", main.getString(R.string.fb_login_protocol_scheme));
        assertTrue(ShadowLog.getLogsForTag(MainActivity.logTag).stream().noneMatch(l -> l.msg.startsWith("fbLogAppEvent")));
    }
}
