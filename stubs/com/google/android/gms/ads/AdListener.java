// Plain stand-in for the Google Mobile Ads SDK, with only the members this app calls.
// It serves no ads.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdClosed() {
    }
}
