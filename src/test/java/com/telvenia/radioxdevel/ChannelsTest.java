/*
 * Drives channel switching through the play fragment: a manual start, a pick from the channels
 * dialog, then the prev button. After each step it checks the toolbar title and logo against the
 * expected RadioView and waits until BASS plays that channel's stream. The channels come from the
 * app's own parsed config, so the test follows whatever audio live channels the stub server
 * offers, and it needs at least two. Autoplay is off, so playback begins only on the button press.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.model.RadioView;
import com.un4seen.bass.BASS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;


/** The channels dialog and prev/next load another live channel (name, logo) and playback follows. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest extends AppTest {

    @Test
    public void channelsDialogAndPrevLoadTheChannelAndPlaybackFollows() {
        server = startServer();
        Application app = RuntimeEnvironment.getApplication();
        setAutoplay(false);
        MainActivity main = launchMain();
        List<RadioView> channels = RadioTelveniaApplication.getRadioResult().getAudioLiveChannels();
        assertShows(main, channels.get(0));
        playFragment(main).getView().findViewById(R.id.play_play_pause_button).performClick();
        // 15 s leaves time for the stream to connect and buffer before BASS reports it playing.
        assertTrue("first channel plays", waitUntil(() -> plays(channels.get(0)), 15000));

        playFragment(main).getView().findViewById(R.id.play_channels_cardview).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog row is found by the channel's title text, not by index, so the order of the
        // dialog's entries does not matter.
        int item = shadowOf(dialog.getListView()).findIndexOfItemContainingText(channels.get(1).viewTitle);
        shadowOf(dialog.getListView()).performItemClick(item);
        assertShows(main, channels.get(1));
        assertTrue("second channel plays", waitUntil(() -> plays(channels.get(1)), 15000));

        // From the second channel, prev is expected to go back to the first, index 0.
        playFragment(main).getView().findViewById(R.id.play_prev_button).performClick();
        assertShows(main, channels.get(0));
        assertTrue("back to the first channel", waitUntil(() -> plays(channels.get(0)), 15000));
    }

    /** The channel's name is the title and its cover the logo (until a song cover replaces it). */
    private static void assertShows(MainActivity main, RadioView channel) {
        assertEquals(channel.viewTitle, ((TextView) main.findViewById(R.id.main_textview_title)).getText().toString());
        ImageView logo = playFragment(main).getView().findViewById(R.id.logo_radio);
        // assertSame needs the very bitmap object the RadioView holds; an equal but separately
        // decoded copy would fail.
        assertSame(channel.getRadioCoverBitmap(), ((BitmapDrawable) logo.getDrawable()).getBitmap());
    }

    private static boolean plays(RadioView channel) {
        BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
        // All three must hold: the handle is playing, its info can be read, and the opened file's
        // URI path equals the channel's. Only paths are compared, so a stream opened with another
        // host, port or query still matches as long as the path is the same.
        return BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING
                && BASS.BASS_ChannelGetInfo(PlayFragment.getStreamHandle(), info)
                && Uri.parse(info.filename).getPath().equals(Uri.parse(channel.streamUrl).getPath());
    }
}
