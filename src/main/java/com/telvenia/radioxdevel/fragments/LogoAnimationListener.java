/*
 * Handles a logo animation on a PlayFragment: when it starts, it schedules a LogoDelayedRunnable
 * to swap in the new logo partway through, and when it ends, it refreshes the fragment's
 * now-playing views.
 */
package com.telvenia.radioxdevel.fragments;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;

class LogoAnimationListener implements Animation.AnimationListener {
    final PlayFragment fragment;
    final Bitmap bitmap;
    final Boolean fromCache;
    final Animation logoAnimation;

    LogoAnimationListener(PlayFragment fragment, Bitmap bitmap, Boolean fromCache, Animation logoAnimation){
        this.fragment = fragment; this.bitmap = bitmap; this.fromCache = fromCache; this.logoAnimation = logoAnimation;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        Log.d(PlayFragment.TAG, "rotateLogo 8a end");
        fragment.refreshNowPlayingViews();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {
        // The delay is 70% of the animation's duration, so the image changes while the animation
        // is still running; a 1000 ms animation gives a 700 ms delay.
        new Handler().postDelayed(new LogoDelayedRunnable(this), (long)(logoAnimation.getDuration() * 0.7));
    }
}
