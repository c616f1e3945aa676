/*
 * Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads), which no public
 * registry serves: what an AdView tells about its ad; each call does nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdClicked() {
    }

    public void onAdImpression() {
    }
}
