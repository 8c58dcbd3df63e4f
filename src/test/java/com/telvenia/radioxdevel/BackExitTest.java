package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.fragments.ContactFragment;
import com.telvenia.radioxdevel.fragments.LastSongsFragment;
import com.telvenia.radioxdevel.fragments.MenuFragment;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.un4seen.bass.BASS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;


/**
 * Back closes the overlay, pops the tab's inner stack, returns to the default tab, then goes
 * home (stream stopped) or asks through the exit dialog (exit, background, cancel). MainActivity is
 * never destroyed here: its destruction ends the process.
 */
@RunWith(RobolectricTestRunner.class)
public class BackExitTest extends AppTest {

    @Test
    public void backStepsOutThenExitDialog() {
        server = startServer();
        MainActivity main = launchMain();
        View pager = main.findViewById(R.id.pager);
        View overlay = main.findViewById(R.id.main_anchor_point);
        // The exit dialog appears only while the stream plays, so the test waits for autoplay to
        // start it.
        assertTrue(waitUntil(() -> playing() , 20000));

        // overlay: the toolbar's back button closes it
        main.findViewById(R.id.mail_imagebutton).performClick();
        // The mail button opens the contact overlay in place of the pager.
        assertTrue(waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point) instanceof ContactFragment, 5000));
        assertEquals(View.GONE, pager.getVisibility());
        main.findViewById(R.id.back_imagebutton).performClick();
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.back_imagebutton).getVisibility());

        // the menu tab's inner stack pops to its root, then back leads to the default tab
        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(MainActivity.menuTab).select();
        assertTrue(waitUntil(() -> menuTop(main) instanceof MenuFragment, 5000));
        main.findViewById(R.id.menu_last_songs_card_view).performClick();
        assertTrue(waitUntil(() -> menuTop(main) instanceof LastSongsFragment, 5000));
        back(main);
        assertTrue(waitUntil(() -> menuTop(main) instanceof MenuFragment, 5000));
        back(main);
        assertTrue(waitUntil(() -> main.getViewPager().getCurrentItem() == MainActivity.defaultTab, 5000));
        // Here the default tab is the play tab, which the exit steps below rely on.
        assertEquals(MainActivity.playTab, MainActivity.defaultTab);

        // on the default tab with the stream playing: the exit dialog; cancel keeps the app
        AlertDialog dialog = exitDialog(main);
        // The negative button cancels: no dialog, no finish and no home intent.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(200);
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());
        assertNull(nextStartedActivity());

        // background: logged, and the home screen comes up
        exitDialog(main).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertHome();
        assertTrue(logged("APP_background"));
        assertFalse(main.isFinishing());

        // stream stopped by the user: back goes home without asking
        playFragment(main).getView().findViewById(R.id.play_play_pause_button).performClick();
        assertTrue(waitUntil(() -> !playing(), 5000));
        back(main);
        assertHome();
        // The latest dialog is still the earlier, closed one, so no new dialog was shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // exit: logged and the activity finishes (its destruction is left out: it ends the process)
        playFragment(main).getView().findViewById(R.id.play_play_pause_button).performClick();
        exitDialog(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitUntil(() -> logged("APP_exit"), 2000));
        // Only finishing is checked: driving onDestroy would end the test process.
        assertTrue(main.isFinishing());
    }

    private static boolean playing() {
        return BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING;
    }

    private static Fragment menuTop(MainActivity main) {
        return main.getFragment(MainActivity.menuTab).getChildFragmentManager().findFragmentById(R.id.menu_wrapper_anchor);
    }

    private static void back(MainActivity main) {
        // A full key press, down then up, as the hardware back key sends it.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(100);
    }

    private static AlertDialog exitDialog(MainActivity main) {
        // The queue is drained so that assertHome sees only what this back press started.
        while (nextStartedActivity() != null) {
            // drop earlier intents
        }
        back(main);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void assertHome() {
        Intent[] started = {null};
        // The lambda stores the intent it consumes, since reading it removes it from the queue.
        assertTrue(waitUntil(() -> (started[0] = nextStartedActivity()) != null, 2000));
        Intent intent = started[0];
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_HOME));
    }

    private static boolean logged(String event) {
        // Analytics events are checked through their log lines under this tag.
        return ShadowLog.getLogsForTag("RadioTelveniaApplication").stream().anyMatch(l -> l.msg.equals("firebaseEvent " + event));
    }
}
