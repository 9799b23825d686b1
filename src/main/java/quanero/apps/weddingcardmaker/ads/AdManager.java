package quanero.apps.weddingcardmaker.ads;

import android.content.Context;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import quanero.apps.weddingcardmaker.R;

/**
 * Preloads the native ads for the share screen and the three background galleries. Created once
 * by SplashActivity; the screens reach it through getInstance().
 */
public class AdManager {

    private static AdManager instance;

    private AdSource shareSource, horizontalSource, verticalSource, squareSource;

    public AdManager(Context context) {
        // Set before the loads start; a second AdManager replaces the instance, while the first
        // one's callbacks still fill the first object's sources.
        instance = this;
        // Each source stays null until its ad arrives, so the screens fall back to their own
        // request meanwhile.
        loadNativeAd(context, R.string.native_ad_share, ad -> shareSource = new AdSource(ad));
        loadNativeAd(context, R.string.native_ad_horizontal, ad -> horizontalSource = new AdSource(ad));
        loadNativeAd(context, R.string.native_ad_vertical, ad -> verticalSource = new AdSource(ad));
        loadNativeAd(context, R.string.native_ad_square, ad -> squareSource = new AdSource(ad));
    }

    /**
     * Null until SplashActivity has created the manager.
     */
    public static AdManager getInstance() {
        return instance;
    }

    /**
     * A builder exception is only printed; a request that fails later never calls the listener, so
     * that source stays null.
     */
    private void loadNativeAd(Context context, int adUnitRes, UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
        try {
            new AdLoader.Builder(context, context.getString(adUnitRes))
                    .forUnifiedNativeAd(listener)
                    .build()
                    .loadAd(new AdRequest.Builder().build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The share screen's source, despite the plain name.
     */
    public AdSource getAdSource() {
        return shareSource;
    }

    public AdSource getHorizontalAdSource() {
        return horizontalSource;
    }

    public AdSource getVerticalAdSource() {
        return verticalSource;
    }

    public AdSource getSquareAdSource() {
        return squareSource;
    }
}
