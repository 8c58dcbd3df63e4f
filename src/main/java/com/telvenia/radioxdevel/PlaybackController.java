/*
 * Declares the operations a host object offers to the rest of the player, such as state queries,
 * page and fragment handling, meter control, notification building and opening tracks or URLs. It
 * holds no state and no code of its own, so all behaviour comes from the implementing class.
 */
package com.telvenia.radioxdevel;

import android.app.Notification;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.telvenia.radioxdevel.model.Song;

public interface PlaybackController {
    /**
     * Queries return boxed Boolean, so a caller that unboxes a null result from an implementation
     * gets a NullPointerException.
     */
    Boolean isInBackground();

    Boolean isMeterEnabled();

    Boolean isAutoplayEnabled();

    Boolean hasGoogleAdId();

    int getCurrentPage();

    Fragment getFragment(int tabPosition);

    Boolean hasBanners(String caller);

    void refreshFavorites();

    void rebuildPages();

    void startMeter();

    void stopMeter();

    void showFragment(Fragment fragment);

    void updatePlayerNotification();

    void openUrl(String url);

    void openTrack(Song song, Boolean fetchOnResume);

    void selectTab(int tab);

    ViewPager getViewPager();

    void replaceFragment(Fragment fragment, Boolean addToBackStack);

    Notification buildNotification();

    Boolean isTablet();
}
