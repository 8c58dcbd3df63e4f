/*
 * With autoplay off, presses the play tab's button and the play bar's button and checks the BASS
 * channel state, the buffering spinner and both icons. It then stops the stub server mid-stream.
 * Within 40 s the error dialog must show its two strings joined by a blank line, and the player
 * must be back to stopped.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.un4seen.bass.BASS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/** The play buttons buffer, then play; they stop; a stream that dies and cannot be reopened shows the error dialog. */
@RunWith(RobolectricTestRunner.class)
public class LiveAudioTest extends AppTest {

    @Test
    public void playButtonsBufferThenPlayAndStopAndAFailedStreamShowsTheErrorDialog() {
        server = startServer();
        Application app = RuntimeEnvironment.getApplication();
        setAutoplay(false);
        MainActivity main = launchMain();
        View play = playFragment(main).getView();
        ImageView button = play.findViewById(R.id.play_play_pause_button);
        ImageView barButton = main.findViewById(R.id.playbar_play_pause_button);
        View spinner = play.findViewById(R.id.play_circle_progress_bar);
        // Stopped at start, which shows autoplay really is off.
        assertEquals(BASS.BASS_ACTIVE_STOPPED, active());

        button.performClick();
        // The spinner must first be seen visible, then gone once BASS reports playing, so both
        // phases are checked.
        assertTrue("buffering shown", waitUntil(() -> spinner.getVisibility() == View.VISIBLE, 15000));
        assertTrue("playing", waitUntil(() -> active() == BASS.BASS_ACTIVE_PLAYING && spinner.getVisibility() == View.GONE, 15000));
        assertEquals(R.drawable.ic_ms_pause, icon(button));
        assertEquals(R.drawable.ic_ms_pause, icon(barButton));

        // Stopping from the play bar must also reset the play tab's button: both icons stay in
        // step.
        barButton.performClick();
        idle(200);
        assertEquals(BASS.BASS_ACTIVE_STOPPED, active());
        assertEquals(R.drawable.ic_ms_play, icon(button));
        assertEquals(R.drawable.ic_ms_play, icon(barButton));

        barButton.performClick();
        assertTrue("playing again from the play bar", waitUntil(() -> active() == BASS.BASS_ACTIVE_PLAYING
                && icon(barButton) == R.drawable.ic_ms_pause, 15000));
        // the stream dies: the app tries to reconnect, fails, and tells the user
        server.stop();
        // A long timeout, because the app tries to reconnect before the dialog appears.
        assertTrue("error dialog", waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 40000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertEquals(main.getString(R.string.cant_play_error_msg) + "\n\n" + main.getString(R.string.radio_offline_msg), message);
        assertTrue(waitUntil(() -> icon(button) == R.drawable.ic_ms_play && spinner.getVisibility() == View.GONE, 2000));
        assertEquals(BASS.BASS_ACTIVE_STOPPED, active());
    }

    private static int active() {
        // State of whatever stream handle PlayFragment currently holds, as one of BASS's
        // BASS_ACTIVE_* constants.
        return BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
    }

    private static int icon(ImageView view) {
        // Compares the resource the drawable was built from, which is how the play and pause icons
        // are told apart.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
