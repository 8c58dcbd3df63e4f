/*
 * Swaps the logo images of the PlayFragment held by its LogoAnimationListener, showing the
 * listener's bitmap, or the default logo when it is null, in both the main logo view and the
 * playbar logo. It also sets the logo view's tag to match. Unless the image came from cache, it
 * refreshes the background view as well, with an asynchronous Blurry blur of the logo or of the
 * fragment's background bitmap.
 */
package com.telvenia.radioxdevel.fragments;

import android.graphics.Bitmap;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

import jp.wasabeef.blurry.Blurry;

class LogoDelayedRunnable implements Runnable {

    final LogoAnimationListener animationListener;

    LogoDelayedRunnable(LogoAnimationListener l){
        animationListener = l;
    }

    @Override
    public void run() {

        Bitmap bitmap = animationListener.bitmap;
        AppCompatImageView iv = animationListener.fragment.logoView;

        if (bitmap != null) {

            iv.setImageBitmap(bitmap);
            // The tag records which image is shown: the bitmap itself here, or a fixed string for
            // the default logo in the else branch.
            animationListener.fragment.logoView.setTag(animationListener.bitmap);
            animationListener.fragment.playbarLogo.setImageBitmap(animationListener.bitmap);

            if (!animationListener.fromCache) {
                try {
                    // blurred logo as background
                    Blurry.Composer composer = Blurry.with(animationListener.fragment.getActivity());
                    composer.radius(PlayFragment.blurRadius);
                    composer.sampling(PlayFragment.imageSampleSize);
                    composer.async();
                    composer.from(animationListener.bitmap).into(animationListener.fragment.logoBgView);
                }catch(Exception | OutOfMemoryError ex){
                    Log.e(PlayFragment.TAG, ex.toString());
                }
            }
            Log.d(PlayFragment.TAG, "rotateLogo 6 bitmap not null");
        } else {

            iv.setImageBitmap(PlayFragment.defaultLogo);
            animationListener.fragment.logoView.setTag("radioLogoTag");
            animationListener.fragment.playbarLogo.setImageBitmap(PlayFragment.defaultLogo);

            if (!animationListener.fromCache) {
                try {
                    // With the bgOnair layout type, the background bitmap is shown unblurred; any
                    // other layout type gets it blurred.
                    if (animationListener.fragment.currentChannel.layoutType.equals("bgOnair")) {
                        animationListener.fragment.logoBgView.setImageBitmap(animationListener.fragment.backgroundBitmap);
                    } else {
                        Blurry.Composer composer = Blurry.with(animationListener.fragment.getActivity());
                        composer.radius(PlayFragment.blurRadius);
                        composer.sampling(PlayFragment.imageSampleSize);
                        composer.async();
                        composer.from(animationListener.fragment.backgroundBitmap).into(animationListener.fragment.logoBgView);
                    }
                }catch(Exception | OutOfMemoryError ex){
                    Log.e(PlayFragment.TAG, ex.toString());
                }
            }
            Log.d(PlayFragment.TAG, "rotateLogo 7 bitmap null");
        }

    }
}
