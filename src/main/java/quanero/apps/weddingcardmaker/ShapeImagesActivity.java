/*
 * Shows a two-column grid of image resources for one of three shapes, chosen by the launching
 * intent, with a single full-row native ad slot at a fixed index. The list holds Integer resource
 * ids plus at most one ad slot, and the adapter, the ad loaders and the click handlers all read
 * and change that same list. An ad fills the slot from a preloaded AdSource, from a fresh AdLoader
 * request, or both. The fresh ad replaces the preloaded one when it arrives. When no slot exists
 * at start, the adapter inserts one once the device is online. Tapping an image either opens
 * MainActivity with the image's resource id or returns the image's index to the caller and
 * finishes.
 */
package quanero.apps.weddingcardmaker;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.Collections;

import quanero.apps.weddingcardmaker.ads.AdSource;
import quanero.apps.weddingcardmaker.ads.AdManager;
import quanero.apps.weddingcardmaker.ads.ActionGate;
import quanero.apps.weddingcardmaker.utils.ConnectivityUtils;

public class ShapeImagesActivity extends AppCompatActivity {
    /**
     * Image resource ids for the current mode. Its length is used to tell whether the ad slot has
     * been inserted into items.
     */
    private Integer[] imageIds;
    private boolean fromMain = false;
    /**
     * Shape mode read from the intent: 1 horizontal, 2 vertical, 3 square. It picks the ids, the
     * ad source, the ad unit, the card size and the tap path.
     */
    private int layoutMode;
    /**
     * Preloaded ads for the current mode. When it is null, the slot depends on connectivity
     * instead.
     */
    private AdSource adSource;
    private int adPlacement;
    private AdGridAdapter adapter;
    /**
     * Fixed list index of the ad slot. Images before it keep their index, and images after it sit
     * one place later.
     */
    private int adPosition = 10;
    /**
     * Grid contents: Integer resource ids, plus at most one entry at adPosition that is null until
     * an ad arrives and then holds a UnifiedNativeAd.
     */
    private ArrayList<Object> items = new ArrayList<>();
    private String adUnitId = null;
    /**
     * Shared by every load request on this screen and never reset, so the screen retries at most
     * three times in total.
     */
    private int adRetries = 0;


    /**
     * Requests one native ad for the given slot and ad unit. The result arrives asynchronously
     * through the callback below, which is why the adapter must exist by then. Exceptions while
     * building or starting the request are printed and dropped.
     */
    private void loadNativeAd(final int position, final String adUnitId) {
        try {
            AdLoader.Builder builder = new AdLoader.Builder(ShapeImagesActivity.this, adUnitId);
            builder.forUnifiedNativeAd(
                    ad -> {
                        // Replaces the placeholder at the slot and tells the adapter that position
                        // changed. This relies on the slot still being at the same index when the
                        // ad arrives. A replaced ad is destroyed.
                        if (items.get(position) != null)
                            ((UnifiedNativeAd) items.get(position)).destroy();
                        items.set(position, ad);
                        adapter.notifyItemChanged(position);
                    });

            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(true)
                    .build();

            NativeAdOptions adOptions = new NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .build();

            builder.withNativeAdOptions(adOptions);

            // On failure the same request is issued again, with the same slot and unit. The third
            // increment is the last that passes the limit, so after the initial request at most
            // three more follow.
            builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // retry a few times while the screen is open
                    if (!isFinishing() && ++adRetries <= 3)
                        loadNativeAd(position, adUnitId);
                }
            }).build().loadAd(new AdRequest.Builder().build());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Wires the views of an inflated ad layout to the ad's assets and hides each optional asset
     * the ad lacks. Any exception, such as a missing view id, leaves the ad view partly filled.
     */
    private void populateAdView(UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView adView) {


        try {

            MediaView mediaView = adView.findViewById(R.id.ad_media);

            // Register view
            adView.setMediaView(mediaView);

            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setBodyView(adView.findViewById(R.id.ad_body));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
            adView.setIconView(adView.findViewById(R.id.ad_app_icon));
            adView.setStarRatingView(adView.findViewById(R.id.ad_stars));

            // set the text views.
            ((TextView) adView.getHeadlineView()).setText(unifiedNativeAd.getHeadline());

            // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
            // check before trying to display them.
            if (unifiedNativeAd.getBody() == null) {
                adView.getBodyView().setVisibility(View.GONE);
            } else {
                adView.getBodyView().setVisibility(View.VISIBLE);
                ((TextView) adView.getBodyView()).setText(unifiedNativeAd.getBody());
            }

            if (unifiedNativeAd.getCallToAction() == null) {
                adView.getCallToActionView().setVisibility(View.GONE);
            } else {
                adView.getCallToActionView().setVisibility(View.VISIBLE);


                ((Button) adView.getCallToActionView()).setText(unifiedNativeAd.getCallToAction());
            }

            if (unifiedNativeAd.getIcon() == null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(
                        unifiedNativeAd.getIcon().getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }

            if (unifiedNativeAd.getStarRating() == null) {
                adView.getStarRatingView().setVisibility(View.GONE);
            } else {
                ((RatingBar) adView.getStarRatingView())
                        .setRating(unifiedNativeAd.getStarRating().floatValue());
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }
            // Images that the media view adds later get adjustViewBounds, so their height follows
            // their aspect ratio instead of the view's bounds.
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

            // Called last, after every asset view is registered and filled, so the ad is attached
            // to the complete view.
            adView.setNativeAd(unifiedNativeAd);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Puts an ad taken from adSource into the slot. The set happens before the notify, so the list
     * keeps the ad even if notifying throws; any exception is only printed.
     */
    private void loadPreloadedAd(final int position) {
        try {
            items.set(position, adSource.take());
            adapter.notifyItemChanged(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        try {
            // The mode defaults to 1 (horizontal) and fromMain to false when the extras are
            // missing.
            Intent intent = getIntent();
            layoutMode = intent.getIntExtra("key", 1);
            fromMain = intent.getBooleanExtra("main", false);
            setContentView(R.layout.activity_shape_images);
            Toolbar toolbar = findViewById(R.id.tool_bar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(getString(R.string.app_name));
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
            }

            // The title colour is applied half a second later on this thread's handler, after the
            // action bar setup above has run.
            new Handler().postDelayed(() -> {
                try {
                    toolbar.setTitleTextColor(androidx.core.content.ContextCompat.getColor(ShapeImagesActivity.this, R.color.white_color));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }, 500);
            AdManager adManager = AdManager.getInstance();

            RecyclerView gridView = findViewById(R.id.grid_view);
            // Each mode selects its own image ids, ad source, ad unit string and placement value.
            // For any other mode none of these are set.
            if (layoutMode == 1) {
                imageIds = ShapeImageIds.horizontalIds;
                adSource = adManager.getHorizontalAdSource();

                adUnitId= getString(R.string.native_ad_horizontal);
                // adPlacement is handed to ActionGate.showAd on image taps, except in mode 1,
                // which does not go through ActionGate.
                adPlacement = 3;
            } else if (layoutMode == 2) {
                imageIds = ShapeImageIds.verticalIds;
                adSource = adManager.getVerticalAdSource();

                adUnitId= getString(R.string.native_ad_vertical);
                adPlacement = 2;
            } else if (layoutMode == 3) {
                imageIds = ShapeImageIds.squareIds;
                adSource = adManager.getSquareAdSource();

                adUnitId= getString(R.string.native_ad_square);
                adPlacement = 1;
            }

            // items.add at adPosition below needs at least ten images already in the list.
            Collections.addAll(items, imageIds);

            // With a preloaded source, the slot is filled at once and a fresh ad is still
            // requested to replace it. Without one, a slot is added only when online. Otherwise
            // getItemViewType adds it later.
            if (adSource != null) {
                items.add(adPosition, null);
                loadPreloadedAd(adPosition);
                loadNativeAd(adPosition, adUnitId);
            } else if (ConnectivityUtils.isConnected(getApplicationContext())) {
                items.add(adPosition, null);
                loadNativeAd(adPosition, adUnitId);
            }

            // The adapter is built after items is complete, because its constructor and
            // getItemViewType read layoutMode, adSource and items.
            adapter = new AdGridAdapter();

            gridView.setHasFixedSize(true);

            // Two columns. With the span lookup below, images pair up in rows while the ad row
            // takes both columns, so the ad at index 10 starts a fresh row after five image rows.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(ShapeImagesActivity.this, 2);

            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // images take one column, the ad spans the whole row
                    switch (adapter.getItemViewType(position)) {
                        case 0:
                            return 1;
                        case 1:
                            return 2;
                        default:
                            return -1;
                    }
                }
            });

            gridView.setLayoutManager(gridLayoutManager);
            gridView.setAdapter(adapter);
            gridView.scrollToPosition(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The ad in the slot is released with the screen.
        if (adPosition < items.size() && items.get(adPosition) instanceof UnifiedNativeAd)
            ((UnifiedNativeAd) items.get(adPosition)).destroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow behaves like the back button.
        if (id == android.R.id.home) {
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds the card and image views of one image cell from the gridview_image layout.
     */
    class ImageHolder extends RecyclerView.ViewHolder {

        private final ImageView imageView;
        private final CardView cardView;

        ImageHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_view);
            cardView = itemView.findViewById(R.id.root_card_view);
        }
    }

    /**
     * Adapts items to the grid, with view type 0 for image cards and 1 for the ad slot. It may
     * insert the ad slot itself while the grid asks for view types.
     */
    private class AdGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * One LayoutParams instance built once in the constructor and set on every image card. It
         * stays null if building it throws.
         */
        private RelativeLayout.LayoutParams params;

        AdGridAdapter() {
            if (layoutMode == 1) {
                try {


                    // Horizontal cards are half the screen wide with an 800:480 shape. On a 1080
                    // px screen: width 540, height 540*480/800 = 324.
                    int width = getResources().getDisplayMetrics().widthPixels / 2;
                    int height = width * 480 / 800;
                    params = new RelativeLayout.LayoutParams(width, height);


                    // If the dp conversion fails, the card keeps zero margins.
                    int margin = 0;
                    try {
                        margin = DensityUtils.dpToPixels(ShapeImagesActivity.this, 2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    params.setMargins(margin, margin, margin, margin);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else if (layoutMode == 2) {
                try {

                    // Vertical cards use width/2.05 and a 480:800 shape. On 1080 px: width 526,
                    // height 526*800/480 = 876 after integer division.
                    int width = (int) (getResources().getDisplayMetrics().widthPixels / 2.05f);
                    int height = width * 800 / 480;
                    params = new RelativeLayout.LayoutParams(width, height);


                    int margin = 0;
                    try {
                        margin = DensityUtils.dpToPixels(ShapeImagesActivity.this, 2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    params.setMargins(margin, margin, margin, margin);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                try {

                    // Square cards: on 1080 px, 1080/2.05 gives 526 for both sides.
                    int width = (int) (getResources().getDisplayMetrics().widthPixels / 2.05f);
                    int height = width;
                    params = new RelativeLayout.LayoutParams(width, height);


                    int margin = 0;
                    try {
                        margin = DensityUtils.dpToPixels(ShapeImagesActivity.this, 2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    params.setMargins(margin, margin, margin, margin);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getItemCount() {
            // Counts the ad slot too, so it equals imageIds.length only while no slot exists.
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // With a preloaded source, the slot was inserted in onCreate, so only adPosition is
            // type 1. A null slot still reports type 1 and takes the full row.
            if (adSource != null) {
                return (position == adPosition) ? 1 : 0;
            } else if (ConnectivityUtils.isConnected(getApplicationContext())) {
                // insert the ad slot once the device is online and none exists yet; the list may
                // not change while the grid lays out, so the insertion is posted and rebinds all
                if (getItemCount() == imageIds.length) {
                    new Handler().post(() -> {
                        // Checked again inside the posted task because several positions may post
                        // before the first runs; this keeps the insert to a single slot.
                        if (getItemCount() == imageIds.length) {
                            items.add(adPosition, null);
                            notifyDataSetChanged();
                            loadNativeAd(adPosition, adUnitId);
                        }
                    });
                    // Until the posted insert runs, every position is reported as an image.
                    return 0;
                }


                return (position == adPosition) ? 1 : 0;
            }
            else if (!ConnectivityUtils.isConnected(getApplicationContext()) ){
                if (getItemCount() == imageIds.length) {
                    return 0;
                } else {
                    return (position == adPosition) ? 1 : 0;
                }
            }


            return 0;
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            // Dispatches on the current view type, which in the online case may also schedule the
            // slot insertion.
            switch (getItemViewType(position)) {
                case 0:
                    try {
                        ImageHolder imageHolder = (ImageHolder) holder;
                        // The shared size from the constructor replaces whatever the inflated card
                        // had.
                        imageHolder.cardView.setLayoutParams(params);

                        // items holds resource ids at image positions, and Glide loads them as
                        // drawables.
                        Glide.with(ShapeImagesActivity.this).load(items.get(position)).into(imageHolder.imageView);
                        // position is fixed when the cell binds. After the slot is inserted,
                        // notifyDataSetChanged rebinds every cell, so the listeners pick up the
                        // shifted positions.
                        imageHolder.cardView.setOnClickListener(v -> {
                            if (layoutMode == 1) {
                                try {
                                    // Mode 1 acts after a 100 ms delay, with no ActionGate call.
                                    new Handler().postDelayed(() -> {
                                        int index = position;
                                        if (fromMain) {
                                            Intent intent = new Intent(ShapeImagesActivity.this, MainActivity.class);
                                            intent.putExtra("value", layoutMode);
                                            // items.get(index) here is the raw position, so the cast
                                            // succeeds only for image cells, which are the only
                                            // cells with this listener.
                                            intent.putExtra("id", (Integer) items.get(index));
                                            startActivity(intent);
                                        } else {
                                            // map the grid position back to an image index, skipping the ad slot
                                            if (getItemCount() != imageIds.length) {
                                                // Turns a list position into an imageIds index when
                                                // the slot exists. With adPosition 10: position 9
                                                // gives 9, position 11 gives 10, and position 10
                                                // gives 0.
                                                index = index < adPosition ? index : (index == adPosition ? 0 : index - 1);
                                            }
                                            Intent intent = new Intent();
                                            // The caller receives an index into imageIds, whereas
                                            // the MainActivity path sends the resource id itself.
                                            intent.putExtra("id", index);
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        }
                                    }, 100);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // For modes 2 and 3 the same navigation runs as a callback handed
                                // to ActionGate.showAd together with this mode's placement value.
                                ActionGate.showAd(ShapeImagesActivity.this, () -> {
                                    int index = position;
                                    try {
                                        if (fromMain) {
                                            Intent intent = new Intent(ShapeImagesActivity.this, MainActivity.class);
                                            intent.putExtra("value", layoutMode);
                                            intent.putExtra("id", (Integer) items.get(index));
                                            startActivity(intent);
                                        } else {
                                            if (getItemCount() != imageIds.length) {
                                                index = index < adPosition ? index : (index == adPosition ? 0 : index - 1);
                                            }
                                            Intent intent = new Intent();
                                            intent.putExtra("id", index);
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }, adPlacement);
                            }

                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case 1:
                    try {
                        // The ad container is forced to full width and 250 dp tall. The local
                        // params hides the adapter's field of the same name.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                DensityUtils.dpToPixels(getApplicationContext(),250));

                        PopupAdHolder gridAdHolder = (PopupAdHolder) holder;

                        UnifiedNativeAd nativeAd = (UnifiedNativeAd) items.get(position);
                        // An empty slot binds nothing, so the container keeps whatever it showed
                        // before.
                        if (nativeAd == null) {
                            return;
                        }
                        try {
                            // A fresh ad view is inflated on every bind. Because the parent is
                            // null, its layout params come from the container.
                            View adView = getLayoutInflater().inflate(R.layout.ad_unified,null);
                            UnifiedNativeAdView nativeAdView = adView.findViewById(R.id.ad);
                            populateAdView(nativeAd, nativeAdView);
                            // Clearing first keeps rebinds from stacking several ad views in one
                            // container.
                            gridAdHolder.adContainer.removeAllViews();
                            gridAdHolder.adContainer.addView(adView);
                            gridAdHolder.adContainer.setLayoutParams(params);
                            gridAdHolder.adContainer.invalidate();
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder holder;
            View v;

            // Type 1 gets the ad layout, and any other type falls back to the image layout. Both
            // are inflated without a parent, so their root layout params from XML are not applied.
            switch (viewType){
                default:
                    v = LayoutInflater.from(ShapeImagesActivity.this).
                            inflate(R.layout.gridview_image, null);
                    holder = new ImageHolder(v);
                    break;
                case 1:
                    v = LayoutInflater.from(ShapeImagesActivity.this).
                            inflate(R.layout.grid_ad_view, null);
                    holder = new PopupAdHolder(v);
                    break;
            }
            return holder;
        }
    }

    /**
     * Holds the frame that receives the inflated native ad view for the ad slot.
     */
    private class PopupAdHolder extends RecyclerView.ViewHolder {
        private FrameLayout adContainer;



        PopupAdHolder(View view) {
            super(view);
            adContainer = view.findViewById(R.id.popup_ad_placeholder);
        }

    }
}
