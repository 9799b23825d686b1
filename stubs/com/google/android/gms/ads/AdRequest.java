// Plain stand-in for the Google Mobile Ads SDK, with only the members this app calls.
// It serves no ads.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
