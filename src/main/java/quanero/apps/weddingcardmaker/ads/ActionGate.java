/*
 * Loads five interstitial ads and shows one of them on request, limited by a shared 60-second
 * cooldown. loadAds must run first: it builds the timer, the requests and the ads, and every later
 * method reads these static fields. When showAd shows an ad, closing it counts the view and
 * restarts the cooldown. For placements other than the splash one, closing also reloads that ad.
 * The listener is then called. When the gate is shut or the chosen ad isn't loaded, the listener
 * still runs, on a new thread, and releaseAds cancels the timer, drops the ads and reopens the
 * gate.
 */
package quanero.apps.weddingcardmaker.ads;

import android.content.Context;
import android.os.CountDownTimer;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;

import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.utils.ConnectivityUtils;

public class ActionGate {

    /**
     * One ad per placement; these are null before loadAds and after releaseAds, which is why every
     * use checks for null first.
     */
    private static InterstitialAd splashAd, squareAd, verticalAd, horizontalAd, creationsAd;
    private static CountDownTimer cooldownTimer;
    /**
     * False while the timer ticks and set true only when its 60 seconds run out; together with
     * shownCount it decides whether showAd may show anything.
     */
    private static boolean cooldownDone;
    /**
     * Ads closed since the last releaseAds; the gate only cares whether it is zero or above zero.
     */
    private static int shownCount;
    /**
     * Kept as fields so the close and failure listeners can load the next ad with the same
     * request.
     */
    private static AdRequest squareRequest, verticalRequest, horizontalRequest, creationsRequest;

    public static void loadAds(Context context){
        // Ticks every 50 ms for 60 s, each tick keeping cooldownDone false, and onFinish opens the
        // gate; the timer is started only when an ad closes, not here.
        cooldownTimer = new CountDownTimer(60000, 50) {
            @Override
            public void onTick(long millisUntilFinished) {
                cooldownDone = false;
            }

            @Override
            public void onFinish() {
                cooldownDone = true;
            }
        };
        squareRequest = new AdRequest.Builder().build();
        horizontalRequest = new AdRequest.Builder().build();
        verticalRequest = new AdRequest.Builder().build();
        creationsRequest = new AdRequest.Builder().build();

        // The splash request stays local because nothing in this class loads the splash ad again.
        AdRequest splashRequest = new AdRequest.Builder().build();
        splashAd = new InterstitialAd(context);
        splashAd.setAdUnitId(context.getResources().getString(R.string.splash_wall_id));
        splashAd.loadAd(splashRequest);

        squareAd = new InterstitialAd(context);
        squareAd.setAdUnitId(context.getResources().getString(R.string.square_wall_id));
        squareAd.loadAd(squareRequest);

        verticalAd = new InterstitialAd(context);
        verticalAd.setAdUnitId(context.getResources().getString(R.string.vertical_wall_id));
        verticalAd.loadAd(verticalRequest);

        horizontalAd = new InterstitialAd(context);
        horizontalAd.setAdUnitId(context.getResources().getString(R.string.horizontal_wall_id));
        horizontalAd.loadAd(horizontalRequest);

        creationsAd = new InterstitialAd(context);
        creationsAd.setAdUnitId(context.getResources().getString(R.string.creations_wall_id));
        creationsAd.loadAd(creationsRequest);
    }

    public static boolean isSplashAdReady() {
        // True only after loadAds has run and the splash ad's load has completed.
        return splashAd != null && splashAd.isLoaded();
    }

    public static void releaseAds() {
        // With cooldownDone false and shownCount 0 the gate is open again, as on first start, but
        // showAd finds no ads until loadAds runs again.
        try {
            if (cooldownTimer != null) {
                cooldownTimer.cancel();
            }

            splashAd = null;
            squareAd = null;
            verticalAd = null;
            horizontalAd = null;
            creationsAd = null;

            cooldownDone = false;
            shownCount = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showAd(final Context context, OnAdFinishedListener listener, int type) {
        try {
            // Gate: the first ad may show with no cooldown (not done, count 0), and later ones
            // only once the 60 s timer has finished (done, count above 0). For example, after the
            // first close the count is 1 and cooldownDone is still false, so for the next 60 s the
            // condition fails and the listener is simply called.
            if ((!cooldownDone && shownCount == 0) || (cooldownDone && shownCount > 0)) {
                // Type picks the placement: 0 splash, 1 square, 2 vertical, 3 horizontal, 4
                // creations. Any other value matches no branch, so no ad is shown and the listener
                // is never called.
                if (type == 0) {
                    //launch splash ad
                    if (splashAd != null && splashAd.isLoaded()) {
                        // Splash: load failures are ignored and closing does not reload it here.
                        splashAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {

                            }

                            @Override
                            public void onAdClosed() {
                                //reset cooldown timer
                                shownCount++;
                                // Restarting on close, not on show, makes the 60 s count from when
                                // the user dismisses the ad.
                                cooldownTimer.start();
                                if (listener != null) {
                                    // The listener runs only after the ad is dismissed, so the
                                    // caller's action waits behind the ad.
                                    listener.onFinished();
                                }
                            }
                        });
                        splashAd.show();
                    } else {
                        if (listener != null) {
                            // No loaded ad: the caller's action still runs, but on a new thread,
                            // so onFinished must switch to the main thread before touching views.
                            new Thread(listener::onFinished).start();
                        }
                    }
                } else if (type == 1) {
                    //launch square ad
                    if (squareAd != null && squareAd.isLoaded()) {
                        squareAd.setAdListener(new AdListener() {

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                // A failed load is retried with the same request only while the
                                // device is online and releaseAds hasn't cleared the fields.
                                if (ConnectivityUtils.isConnected(context) && squareAd != null && squareRequest != null) {
                                    squareAd.loadAd(squareRequest);
                                }
                            }

                            @Override
                            public void onAdClosed() {
                                //reset cooldown timer
                                shownCount++;
                                cooldownTimer.start();
                                // Reloading right after close keeps the square ad ready for the
                                // next allowed show; the null checks cover a releaseAds that ran
                                // while the ad was open.
                                if (ConnectivityUtils.isConnected(context) && squareAd != null && squareRequest != null) {
                                    squareAd.loadAd(squareRequest);
                                }
                                if (listener != null) {
                                    listener.onFinished();
                                }

                            }
                        });
                        squareAd.show();
                    } else {
                        if (listener != null) {
                            new Thread(listener::onFinished).start();
                        }
                    }
                } else if (type == 2) {
                    //launch vertical ad
                    if (verticalAd != null && verticalAd.isLoaded()) {
                        // Same pattern as the square ad, using the vertical ad and its request;
                        // the horizontal and creations branches below repeat it again.
                        verticalAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                if (ConnectivityUtils.isConnected(context) && verticalAd != null && verticalRequest != null) {
                                    verticalAd.loadAd(verticalRequest);
                                }
                            }

                            @Override
                            public void onAdClosed() {
                                //reset cooldown timer
                                shownCount++;
                                cooldownTimer.start();
                                if (ConnectivityUtils.isConnected(context) && verticalAd != null && verticalRequest != null) {
                                    verticalAd.loadAd(verticalRequest);
                                }
                                if (listener != null) {
                                    listener.onFinished();
                                }
                            }
                        });
                        verticalAd.show();
                    } else {
                        if (listener != null) {
                            new Thread(listener::onFinished).start();
                        }
                    }
                } else if (type == 3) {
                    //launch horizontal ad
                    if (horizontalAd != null && horizontalAd.isLoaded()) {
                        horizontalAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                if (ConnectivityUtils.isConnected(context) && horizontalAd != null && horizontalRequest != null) {
                                    horizontalAd.loadAd(horizontalRequest);
                                }
                            }

                            @Override
                            public void onAdClosed() {
                                //reset cooldown timer
                                shownCount++;
                                cooldownTimer.start();
                                if (ConnectivityUtils.isConnected(context) && horizontalAd != null && horizontalRequest != null) {
                                    horizontalAd.loadAd(horizontalRequest);
                                }
                                if (listener != null) {
                                    listener.onFinished();
                                }
                            }
                        });
                        horizontalAd.show();
                    } else {
                        if (listener != null) {
                            new Thread(listener::onFinished).start();
                        }
                    }
                } else if (type == 4) {
                    //launch creations ad
                    if (creationsAd != null && creationsAd.isLoaded()) {
                        creationsAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                if (ConnectivityUtils.isConnected(context) && creationsAd != null && creationsRequest != null) {
                                    creationsAd.loadAd(creationsRequest);
                                }
                            }

                            @Override
                            public void onAdClosed() {
                                //reset cooldown timer
                                shownCount++;
                                cooldownTimer.start();
                                if (ConnectivityUtils.isConnected(context) && creationsAd != null && creationsRequest != null) {
                                    creationsAd.loadAd(creationsRequest);
                                }
                                if (listener != null) {
                                    listener.onFinished();
                                }
                            }
                        });
                        creationsAd.show();
                    } else {
                        if (listener != null) {
                            new Thread(listener::onFinished).start();
                        }
                    }
                }
            } else {
                // Gate shut: the ad is skipped and the caller's action continues on a new thread.
                if (listener != null) {
                    new Thread(listener::onFinished).start();
                }
            }
        } catch (Exception e) {
            // Exceptions are only printed; one thrown before the listener is reached means
            // onFinished is never called.
            e.printStackTrace();
        }
    }

    /**
     * Callback for the action that should run once an ad closes or is skipped.
     */
    public interface OnAdFinishedListener {

        void onFinished();

    }

}
