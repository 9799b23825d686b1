/*
 * Shows a saved card image named by the share_path extra with share buttons, a delete option and a
 * native ad. Each share button only records a target and starts a shared bounce animation; the
 * animation's end listener then builds and starts the share intent for that target. Delete removes
 * the file, rescans it, returns the path through the activity result and sets the static
 * imageDeleted flag. The ad comes from AdManager's cached AdSource when one exists, else is loaded
 * when the device is online, else its container is hidden.
 */
package quanero.apps.weddingcardmaker;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.io.File;

import quanero.apps.weddingcardmaker.ads.AdSource;
import quanero.apps.weddingcardmaker.ads.AdManager;
import quanero.apps.weddingcardmaker.utils.ConnectivityUtils;

public class ShareActivity extends AppCompatActivity {

    /**
     * Static, so other screens can read it after this one closes; reset to false on each onCreate
     * and set true only after the file is confirmed gone.
     */
    public static boolean imageDeleted;

    public ImageView previewImage;
    private ImageView facebookButton;
    private ImageView whatsappButton;
    private ImageView twitterButton;
    private ImageView instagramButton;
    private ImageView moreButton;

    private Dialog deleteDialog;
    /**
     * Share targets stored in pendingShareTarget; 0 means none is pending, and each case in the
     * animation listener resets it to 0 before sharing.
     */
    private static final int FACEBOOK = 1;
    private static final int WHATSAPP = 2;
    private static final int TWITTER = 3;
    private static final int INSTAGRAM = 4;
    private static final int MORE = 6;
    private int pendingShareTarget;

    /**
     * Holds only the latest package lookup result; each share case overwrites it before reading.
     */
    private boolean appInstalled;
    /**
     * One Animation object is shared by all five share buttons, so its single listener must decide
     * from pendingShareTarget which share to run.
     */
    private Animation buttonBounce;
    private String sharePath = null;

    private FrameLayout adPlaceholder;

    /**
     * Only ads loaded by loadNativeAd are kept here; the ad taken from AdSource is not stored, so
     * this screen never destroys it.
     */
    private UnifiedNativeAd nativeAd;
    /**
     * Counts failed loads for the life of the activity and is never reset, so at most three
     * retries happen in total.
     */
    private int adRetries = 0;

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which is
     * mapped to false.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The result of delete is ignored; the media scan runs regardless so the media index can drop
     * the entry, and callers re-check existence themselves.
     */
    private void deleteImage(String imgPath) {
        File file = new File(imgPath);
        if (file.exists()) {
            try {
                file.delete();
                new MediaScanner(this, imgPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the file no longer exists, and that null is then put into EXTRA_STREAM by
     * the share cases. Above API 22 it builds a FileProvider content URI under the authority from
     * R.string.provider; older releases get a plain file URI.
     */
    private Uri getShareUri() {
        Uri uri;
        File file = new File(sharePath);
        if (!file.exists()) {
            return null;
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            uri = FileProvider.getUriForFile(this, getString(R.string.provider), file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    /**
     * Registers each asset view on the ad view by id, fills the headline, hides body, call to
     * action, icon and star rating when the ad has none, and calls setNativeAd last so every view
     * is registered first. Any exception is printed and leaves the view partly filled.
     */
    private void populateAdView(UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView unifiedNativeAdView) {

        try {

            MediaView mediaView = unifiedNativeAdView.findViewById(R.id.ad_media);
            unifiedNativeAdView.setMediaView(mediaView);
            unifiedNativeAdView.setHeadlineView(unifiedNativeAdView.findViewById(R.id.ad_headline));
            unifiedNativeAdView.setBodyView(unifiedNativeAdView.findViewById(R.id.ad_body));
            unifiedNativeAdView.setCallToActionView(unifiedNativeAdView.findViewById(R.id.ad_call_to_action));
            unifiedNativeAdView.setIconView(unifiedNativeAdView.findViewById(R.id.ad_app_icon));
            unifiedNativeAdView.setStarRatingView(unifiedNativeAdView.findViewById(R.id.ad_stars));

            ((TextView) unifiedNativeAdView.getHeadlineView()).setText(unifiedNativeAd.getHeadline());
            if (unifiedNativeAd.getBody() == null) {
                unifiedNativeAdView.getBodyView().setVisibility(View.GONE);
            } else {
                unifiedNativeAdView.getBodyView().setVisibility(View.VISIBLE);
                ((TextView) unifiedNativeAdView.getBodyView()).setText(unifiedNativeAd.getBody());
            }
            if (unifiedNativeAd.getCallToAction() == null) {
                unifiedNativeAdView.getCallToActionView().setVisibility(View.GONE);
            } else {
                unifiedNativeAdView.getCallToActionView().setVisibility(View.VISIBLE);
                ((Button) unifiedNativeAdView.getCallToActionView()).setText(unifiedNativeAd.getCallToAction());
            }
            if (unifiedNativeAd.getIcon() == null) {
                unifiedNativeAdView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) unifiedNativeAdView.getIconView()).setImageDrawable(unifiedNativeAd.getIcon().getDrawable());
                unifiedNativeAdView.getIconView().setVisibility(View.VISIBLE);
            }
            if (unifiedNativeAd.getStarRating() == null) {
                unifiedNativeAdView.getStarRatingView().setVisibility(View.GONE);
            } else {
                ((RatingBar) unifiedNativeAdView.getStarRatingView()).setRating(unifiedNativeAd.getStarRating().floatValue());
                unifiedNativeAdView.getStarRatingView().setVisibility(View.VISIBLE);
            }

            // Images the media view adds later keep their aspect ratio, because
            // setAdjustViewBounds lets the view resize to the drawable.
            mediaView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {

                    if (child instanceof ImageView) {
                        ImageView imageView = (ImageView) child;
                        imageView.setAdjustViewBounds(true);
                    }
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                }
            });

            unifiedNativeAdView.setNativeAd(unifiedNativeAd);


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads a native ad and swaps it into frameLayout. On failure it retries into adPlaceholder
     * with the same unit id, up to three times while the screen is open.
     */
    private void loadNativeAd(FrameLayout frameLayout, String adId) {

        try {

            AdLoader.Builder builder = new AdLoader.Builder(this, adId);
            builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {

                @Override
                public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {

                    // The previous ad is destroyed before it is replaced so only one loaded ad is
                    // held at a time.
                    if (nativeAd != null) {
                        nativeAd.destroy();
                    }
                    nativeAd = ad;
                    // Inflated without a parent; the layout must contain a UnifiedNativeAdView
                    // with id ad for populateAdView to bind.
                    View adView = getLayoutInflater().inflate(R.layout.ad_unified, null);

                    populateAdView(ad, adView.findViewById(R.id.ad));


                    // Replaces whatever the container showed before, such as an earlier ad.
                    frameLayout.removeAllViews();
                    frameLayout.addView(adView);
                    frameLayout.invalidate();

                }
            });


            // Video ads start muted.
            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(true)
                    .build();

            NativeAdOptions adOptions = new NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .build();

            builder.withNativeAdOptions(adOptions);


            AdLoader adLoader = builder.withAdListener(new AdListener() {

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {

                    // Retry loading into the same placeholder
                    if (!isFinishing() && ++adRetries <= 3)
                        loadNativeAd(adPlaceholder, adId);

                }
            }).build();
            // Loading is asynchronous; onUnifiedNativeAdLoaded or onAdFailedToLoad runs later.
            adLoader.loadAd(new AdRequest.Builder().build());

        }

        catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The ad loaded for this screen is released with it.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            // getSupportActionBar() may return null, so the call on it is guarded.
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }

            setContentView(R.layout.activity_share);

            // A cached ad from AdSource is bound directly without a new request; otherwise a
            // request is made only when connected.
            AdSource adSource = AdManager.getInstance().getAdSource();

            adPlaceholder = findViewById(R.id.popup_ad_placeholder);

            LinearLayout nativeParent = findViewById(R.id.nativeParent);

            if (adSource != null) {

                View adLayout = getLayoutInflater().inflate(R.layout.ad_unified, null);
                UnifiedNativeAdView adView = adLayout.findViewById(R.id.ad);

                populateAdView(adSource.getNativeAd(), adView);

                adPlaceholder.removeAllViews();
                adPlaceholder.addView(adLayout);
                adPlaceholder.invalidate();

            } else {

                if (ConnectivityUtils.isConnected(getApplicationContext())) {
                    loadNativeAd(adPlaceholder, getString(R.string.native_ad_share));

                }

                else {

                    // Offline with no cached ad, the whole ad container is hidden rather than left
                    // empty.
                    nativeParent.setVisibility(View.GONE);

                }

            }

            imageDeleted = false;
            facebookButton = findViewById(R.id.facebook);
            whatsappButton = findViewById(R.id.whatsapp);
            twitterButton = findViewById(R.id.twitter);
            instagramButton = findViewById(R.id.instagram);
            moreButton = findViewById(R.id.more);
            ImageButton deleteButton = findViewById(R.id.delete);
            previewImage = findViewById(R.id.preview_image);

            // Without a share_path extra the screen closes at once and none of the buttons are set
            // up.
            sharePath = getIntent().getExtras().getString("share_path");

            if (sharePath == null) {
                finish();
                return;
            }

            // skipMemoryCache makes Glide decode the file as it is now on disk instead of reusing
            // a cached image for the same path.
            RequestBuilder<Drawable> request = Glide.with(this).load(sharePath);
            request.skipMemoryCache(true);
            request.into(previewImage);

            // The dialog uses a custom top-down slide style and no title bar; the transparent
            // window background lets the layout's own shape show.
            deleteDialog = new Dialog(this, R.style.DialogSlideAnimationTopDown);
            deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            assert layoutInflater != null;
            View dialogView = layoutInflater.inflate(R.layout.alert_dialog, null);
            deleteDialog.setContentView(dialogView);
            deleteDialog.setCancelable(true);
            if (deleteDialog.getWindow() != null) {
                deleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                deleteDialog.getWindow().setGravity(Gravity.CENTER);
            }

            Button noButton = dialogView.findViewById(R.id.no);
            Button yesButton = dialogView.findViewById(R.id.yes);
            noButton.setOnClickListener(view -> deleteDialog.cancel());
            yesButton.setOnClickListener(view -> {
                // Nothing happens if the file is already gone; after deleteImage the file is
                // checked again before any result is reported.
                if (!new File(sharePath).exists())
                    return;

                deleteImage(sharePath);
                // A file that storage refuses to delete is not reported as deleted.
                if (new File(sharePath).exists())
                    return;
                // The launching intent is reused as the result, with deleted_path added so the
                // caller can drop the removed file.
                Intent intent = getIntent();
                intent.putExtra("deleted_path", sharePath);
                setResult(RESULT_OK, intent);
                imageDeleted = true;
                // finish runs before cancel, so the dialog is dismissed as the activity closes.
                finish();
                deleteDialog.cancel();
            });
            Drawable drawable = deleteButton.getDrawable();
            // SRC_ATOP tints the delete icon red while keeping its own transparency.
            drawable.setColorFilter(androidx.core.content.ContextCompat.getColor(getApplicationContext(), R.color.red), PorterDuff.Mode.SRC_ATOP);
            deleteButton.setOnClickListener(view -> deleteDialog.show());
            buttonBounce = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_bounce);

            // Clicks only record the target and start the bounce; the share itself runs in
            // onAnimationEnd, after the animation finishes.
            facebookButton.setOnClickListener(view -> {
                facebookButton.startAnimation(buttonBounce);
                pendingShareTarget = FACEBOOK;
            });
            whatsappButton.setOnClickListener(view -> {
                whatsappButton.startAnimation(buttonBounce);
                pendingShareTarget = WHATSAPP;
            });
            twitterButton.setOnClickListener(view -> {
                twitterButton.startAnimation(buttonBounce);
                pendingShareTarget = TWITTER;
            });
            moreButton.setOnClickListener(view -> {
                moreButton.startAnimation(buttonBounce);
                pendingShareTarget = MORE;
            });
            instagramButton.setOnClickListener(view -> {
                instagramButton.startAnimation(buttonBounce);
                pendingShareTarget = INSTAGRAM;
            });

            if (sharePath != null) {
                // A single listener on the shared animation dispatches on whichever target was
                // clicked last; with no target pending the switch matches no case.
                buttonBounce.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Intent intent;
                        switch (pendingShareTarget) {
                            case FACEBOOK:
                                try {
                                    pendingShareTarget = 0;
                                    // Sends the image with an ACTION_SEND intent limited to the
                                    // app's package, after checking that package is installed.
                                    appInstalled = isAppInstalled("com.facebook.katana");
                                    if (appInstalled) {
                                        try {
                                            intent = new Intent(Intent.ACTION_SEND);
                                            intent.putExtra(Intent.EXTRA_STREAM, getShareUri());
                                            intent.setType("image/png");
                                            intent.setPackage("com.facebook.katana");
                                            startActivity(intent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // A missing app produces a long toast instead of a share.
                                        Toast.makeText(getApplicationContext(), "Facebook is not currently installed on your phone", Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case WHATSAPP:
                                pendingShareTarget = 0;
                                appInstalled = isAppInstalled("com.whatsapp");
                                if (appInstalled) {

                                    try {

                                        Uri shareUri = getShareUri();
                                        Intent whatsappInt = new Intent();
                                        whatsappInt.setAction(Intent.ACTION_SEND);
                                        whatsappInt.setPackage("com.whatsapp");
                                        whatsappInt.putExtra(Intent.EXTRA_STREAM, shareUri);
                                        whatsappInt.setType("image/png");
                                        // The read grant lets the receiving app open the content
                                        // URI from the FileProvider.
                                        whatsappInt.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        startActivity(whatsappInt);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), "WhatsApp is not currently installed on your phone", Toast.LENGTH_LONG).show();
                                }
                                break;
                            case TWITTER:
                                pendingShareTarget = 0;
                                if (isAppInstalled("com.twitter.android")) {
                                    try {
                                        intent = new Intent(Intent.ACTION_SEND);
                                        intent.putExtra(Intent.EXTRA_STREAM, getShareUri());
                                        intent.setType("image/png");
                                        intent.setPackage("com.twitter.android");
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), "Twitter is not currently installed on your phone", Toast.LENGTH_LONG).show();
                                }
                                break;
                            case INSTAGRAM:
                                pendingShareTarget = 0;
                                appInstalled = isAppInstalled("com.instagram.android");
                                if (appInstalled) {

                                    try {
                                        Uri shareUri = getShareUri();
                                        Intent instagramInt = new Intent();
                                        instagramInt.setAction(Intent.ACTION_SEND);
                                        instagramInt.setPackage("com.instagram.android");
                                        instagramInt.putExtra(Intent.EXTRA_STREAM, shareUri);
                                        instagramInt.setType("image/png");
                                        instagramInt.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        startActivity(instagramInt);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), "Instagram is not currently installed on your phone", Toast.LENGTH_LONG).show();
                                }
                                break;
                            // No package is set here, so the system chooser lists every app that
                            // accepts an image/png send.
                            case MORE:
                                pendingShareTarget = 0;

                                try {
                                    Uri shareUri = getShareUri();
                                    Intent moreIntent = new Intent();
                                    moreIntent.setAction(Intent.ACTION_SEND);
                                    moreIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                                    moreIntent.setType("image/png");
                                    moreIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    // createChooser shows the picker each time instead of using a
                                    // remembered default app.
                                    startActivity(Intent.createChooser(moreIntent, "Share using..."));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }
                });
                // CLEAR_TOP with SINGLE_TOP brings an existing LauncherActivity forward and
                // removes the screens above it, then this screen finishes.
                findViewById(R.id.home).setOnClickListener(view -> {
                    Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                });
            }
        }

        catch (Exception e) {
            // Any setup failure is only printed, leaving the screen as far as it got.
            e.printStackTrace();
        }

    }
}
