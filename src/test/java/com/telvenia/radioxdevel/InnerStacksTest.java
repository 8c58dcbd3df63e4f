/*
 * Checks that a channel change leaves the inner back stacks of the media and chart tabs untouched.
 * The test opens the photo screen inside the media tab and goes to the play tab. Once playback
 * runs and channel switching is unlocked, it presses next. It then reads the child fragment
 * managers of both tabs.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;
import static org.junit.Assert.*;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.fragments.PhotoFragment;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.fragments.ChartCategoryFragment;
import com.un4seen.bass.BASS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The back stacks of the chart and media tabs: a channel change rebuilds the pager's pages (rebuildPages); the media and
 * chart tabs keep their inner stacks as they were, with no second root entry.
 */
@RunWith(RobolectricTestRunner.class)
public class InnerStacksTest extends AppTest {

    @Test
    public void innerStacksKeptWhenThePagesAreRebuilt() {
        server = startServer();
        MainActivity main = launchMain();
        // Title of the second live audio channel, which stationName must show after next; the
        // served config needs at least two live audio channels.
        String second = RadioTelveniaApplication.getRadioResult().getAudioLiveChannels().get(1).viewTitle;
        TabLayout tabs = main.findViewById(R.id.tbl);
        tabs.getTabAt(MainActivity.mediaTab).select();
        assertTrue(waitUntil(() -> main.findViewById(R.id.media_photo_card_view) != null, 5000));
        main.findViewById(R.id.media_photo_card_view).performClick();
        assertTrue(waitUntil(() -> inner(main, MainActivity.mediaTab).findFragmentById(R.id.media_wrapper_anchor) instanceof PhotoFragment, 5000));
        ShadowDialog.getLatestDialog().dismiss();

        tabs.getTabAt(MainActivity.playTab).select();
        // Next is pressed only once the stream plays and the switch lock is off, so the change
        // starts from a settled player.
        assertTrue(waitUntil(() -> BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING
                && !playFragment(main).channelSwitchLocked, 20000));
        playFragment(main).getView().findViewById(R.id.play_next_button).performClick();
        assertTrue(waitUntil(() -> second.equals(PlayFragment.stationName), 15000));
        idle(300);

        FragmentManager media = inner(main, MainActivity.mediaTab);
        assertEquals(PhotoFragment.class, media.findFragmentById(R.id.media_wrapper_anchor).getClass());
        // Two entries: the tab's root plus the photo screen. A second root entry would make this
        // three.
        assertEquals(2, media.getBackStackEntryCount());
        FragmentManager charts = inner(main, MainActivity.chartTab);
        assertEquals(ChartCategoryFragment.class, charts.findFragmentById(R.id.chart_wrapper_anchor).getClass());
        // The chart tab was never opened past its root, so one entry; a duplicated root would make
        // it two.
        assertEquals(1, charts.getBackStackEntryCount());
    }

    private static FragmentManager inner(MainActivity main, int tab) {
        // getFragment(tab) gives the tab's page; its child manager holds that tab's inner stack.
        return main.getFragment(tab).getChildFragmentManager();
    }
}
