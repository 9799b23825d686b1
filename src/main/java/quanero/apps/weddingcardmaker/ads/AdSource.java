package quanero.apps.weddingcardmaker.ads;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * Holds one native ad that AdManager loaded ahead of time.
 */
public class AdSource {

    private UnifiedNativeAd nativeAd;

    public AdSource(UnifiedNativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    /**
     * Looks without taking: the ad stays here for the next take().
     */
    public UnifiedNativeAd getNativeAd() {
        return nativeAd;
    }

    /**
     * Hands the ad over and drops this source's reference, so one ad is shown in one place only.
     * Returns null once taken.
     */
    public UnifiedNativeAd take() {
        UnifiedNativeAd ad = nativeAd;
        nativeAd = null;
        return ad;
    }
}
