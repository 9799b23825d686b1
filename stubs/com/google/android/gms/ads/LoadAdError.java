// Plain stand-in for the Google Mobile Ads SDK, with only the members this app calls.
// It serves no ads.
package com.google.android.gms.ads;

// Never created: the stand-in never reports a failed load.
public class LoadAdError {
}
