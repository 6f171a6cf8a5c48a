// Stand-in for Google Play Services Ads' AdListener (com.google.android.gms.ads): the ad stand-ins
// never fill, so only onAdFailedToLoad is ever called on it.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
