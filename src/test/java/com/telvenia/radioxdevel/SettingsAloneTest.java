/*
 * Serves station data in which MetadataEnabled is 0, starts from the splash screen and builds
 * MainActivity from the intent the splash started. It waits for the player notification (id 429)
 * and checks that the account tab shows Settings with no inner tab bar. The activity is then
 * paused and stopped, and the notification's NEXT action is sent. The test waits for PlayFragment
 * to report the second live channel's title, then resumes the activity and expects Settings to be
 * shown again.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Settings with no live channel giving metadata: the account tab is Settings alone. A channel change
 * from the notification while the app is in the background rebuilds the pages; back in the app,
 * Settings is still there.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAloneTest extends AppTest {
    /**
     * Gives the test a fresh folder for the changed station data.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void servedDataBack() {
        // stubs.station.data is cleared after the test, so later tests get the server's default
        // data.
        System.clearProperty("stubs.station.data");
    }

    @Test
    public void settingsKeptAcrossAChannelChangeInTheBackground() throws Exception {
        // The station data used here has "MetadataEnabled": 1 replaced by "MetadataEnabled": 0.
        DashboardTest.stationData(tmp.newFolder().toPath(), "\"MetadataEnabled\": 1,", "\"MetadataEnabled\": 0,");
        server = startServer();
        launchSplash(20000);
        // MainActivity is built from the intent the splash started, and the controller is kept so
        // the test can drive pause, stop, start and resume itself.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, nextStartedActivity()).setup();
        MainActivity main = controller.get();
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel switch is tried only after the player notification is posted and
        // PlayFragment has released its switch lock.
        assertTrue(waitUntil(() -> shadowOf(notifications).getNotification(429) != null && !playFragment(main).channelSwitchLocked, 20000));
        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(MainActivity.accountTab).select();
        assertTrue(waitUntil(() -> main.findViewById(R.id.settings_autoplay_switch) != null, 5000));
        // With the inner tab layout hidden, the account tab holds Settings alone.
        assertEquals(View.GONE, main.findViewById(R.id.user_tab_layout).getVisibility());
        // The expected name after NEXT is the second live channel's viewTitle.
        String second = RadioTelveniaApplication.getRadioResult().getAudioLiveChannels().get(1).viewTitle;

        // Pausing and stopping puts the activity in the background before the notification action
        // is sent.
        controller.pause().stop();
        // Only the action titled "NEXT" is sent; any other actions are skipped.
        for (Notification.Action action : shadowOf(notifications).getNotification(429).actions) {
            if (String.valueOf(action.title).equals("NEXT")) {
                action.actionIntent.send();
            }
        }
        // The change has taken effect once PlayFragment's static stationName equals the second
        // channel's title.
        assertTrue(waitUntil(() -> second.equals(PlayFragment.stationName), 15000));
        controller.start().resume();
        // After the pages are rebuilt in the background, Settings must still be on the account tab
        // when the activity comes back.
        assertTrue(waitUntil(() -> main.findViewById(R.id.settings_autoplay_switch) != null, 5000));
    }
}
