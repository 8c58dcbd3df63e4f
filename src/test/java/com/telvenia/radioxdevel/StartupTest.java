/*
 * Drives the first start. SplashActivity is launched while no station server runs, so its fetch
 * fails and the retry dialog shows. The server is then started, and the retry loads the config,
 * writes it to its file and starts MainActivity. The tab bar and title of MainActivity are then
 * checked against the cached config. The server field comes from AppTest; launching, idling and
 * waiting use AppRunner helpers.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.model.RadioResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The config is fetched from the station server, cached to its file, and MainActivity opens on it. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest extends AppTest {
    @Test
    public void failedFetchShowsRetryAndRetryLoadsTheConfigIntoMainActivity() {
        SplashActivity splash = launchSplash(15000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("retry dialog shown", dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals(splash.getString(R.string.splash_dialog_title),
                ((TextView) splash.findViewById(R.id.splash_loading_textview)).getText().toString());
        // Nothing is loaded yet, so any config seen later comes from the retry.
        assertNull(RadioTelveniaApplication.getRadioResult());

        // The server comes up only now, so the positive button's retry is the fetch that succeeds.
        server = startServer();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("config loaded", waitUntil(() -> RadioTelveniaApplication.getRadioResult() != null, 15000));
        Intent intent = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());

        // The config is read back from its file, apart from the in-memory copy, to prove the cache
        // was written.
        RadioResult cached = RadioTelveniaApplication.loadRadioResult(RuntimeEnvironment.getApplication());
        assertNotNull("config cached to its file", cached);
        assertEquals(RadioTelveniaApplication.getRadioResult().getNameOnDevice(), cached.getNameOnDevice());
        assertEquals("true|Config of app 429", cached.success + "|" + cached.message);

        // Robolectric only records started activities, so MainActivity is started by hand from the
        // captured intent.
        MainActivity main = start(MainActivity.class, intent);
        idle(500);
        TabLayout tabs = main.findViewById(R.id.tbl);
        // menu, media, play, chart and account: the served config has views for all of them
        assertEquals(5, tabs.getTabCount());
        // theme layout 0: the play tab is the default
        assertEquals(2, tabs.getSelectedTabPosition());
        // The toolbar is expected to show the first live audio channel's viewTitle.
        String firstLive = cached.getAudioLiveChannels().get(0).viewTitle;
        assertEquals(firstLive, ((TextView) main.findViewById(R.id.main_textview_title)).getText().toString());
    }
}
