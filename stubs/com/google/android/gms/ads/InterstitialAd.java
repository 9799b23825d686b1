// Plain stand-in for the Google Mobile Ads SDK, with only the members this app calls.
// It serves no ads.
package com.google.android.gms.ads;

import android.content.Context;

// Never becomes loaded, so show() has nothing to show and the listener is never called.
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void setAdListener(AdListener listener) {
    }

    public void show() {
    }
}
