/*
 * Stand-in for Google Mobile Ads' AdListener: the callbacks AdView reports a load with.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
