package com.telvenia.radioxdevel;

import android.app.Notification;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.telvenia.radioxdevel.model.Song;

/**
 * Operations the playback UI host exposes to fragments and services. Several return Boolean
 * objects rather than primitives, so callers unboxing them must expect possible nulls.
 */
public interface PlaybackController {
    Boolean isAutoplay();

    Boolean isConnected();

    Boolean isPlayerVisible();

    Boolean isCarMode();

    int getCurrentPage();

    Fragment getFragment(int fragmentId);

    Boolean checkStation(String radio);

    void resumePlayback();

    void stopPlayer();

    void refreshUi();

    void updateNotification();

    void showFragment(Fragment fragment);

    void hidePlayer();

    void setTitle(String title);

    void openTrack(Song song, Boolean pos);

    void selectTab(int tab);

    ViewPager getViewPager();

    void replaceFragment(Fragment fragment, Boolean addToBackStack);

    Notification buildNotification();

    Boolean isNowPlaying();
}
