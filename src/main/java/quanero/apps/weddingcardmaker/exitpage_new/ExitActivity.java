/*
 * Builds an exit screen with six app slots, a "rate us" prompt and a rating dialog. onCreate reads
 * a JSON ads file from external storage and parses it into ExitPageData entries, using a local
 * list of six when the file is empty or unreadable. It binds them to the slots, then polls a
 * launcher flag every two seconds and rebinds once a fresh file is reported. Meanwhile
 * toggleRunnable keeps swapping two prompt views until a tap on either opens the dialog and stops
 * it. The dialog, onRatingChanged and HandAnimationListener share the rating, ratingBar, handImage
 * and handAnimation fields, and onDestroy clears all three handlers.
 */
package quanero.apps.weddingcardmaker.exitpage_new;

import android.animation.Animator;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import quanero.apps.weddingcardmaker.LauncherActivity;
import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.SimpleRatingBar;
import quanero.apps.weddingcardmaker.exitpage_new.model.ExitPageData;

public class ExitActivity extends AppCompatActivity implements SimpleRatingBar.OnRatingChangeListener {

    /**
     * Resolved once when the activity is constructed; readAdsFile returns an empty string when
     * nothing exists at this path.
     */
    private String adsFilePath = Environment.getExternalStorageDirectory() + "/.Visu/scripts/vs_exitAds.txt";
    /**
     * Replaced by the first parse in onCreate; after that the poller clears and refills this same
     * list in place, so click listeners bound to it read the current contents.
     */
    private ArrayList<ExitPageData> ads;
    private String adsJson;
    private Handler handler = new Handler();

    /**
     * Holds the image and title for one slot; slot i is built from appImageIds[i] and
     * appTitleIds[i].
     */
    private static class AppSlot {
        ImageView image;
        TextView title;
    }
    /**
     * Must match appTitleIds in length and order, since onCreate loops over this array's length
     * and indexes both with the same i.
     */
    private final int[] appImageIds = {R.id.app_image_1, R.id.app_image_2, R.id.app_image_3, R.id.app_image_4, R.id.app_image_5, R.id.app_image_6};
    private final int[] appTitleIds = {R.id.app_title_1, R.id.app_title_2, R.id.app_title_3, R.id.app_title_4, R.id.app_title_5, R.id.app_title_6};
    private ArrayList<AppSlot> appSlots = new ArrayList<>();

    SimpleRatingBar ratingBar;
    /**
     * Zero means the user has not picked a value in the open dialog; HandAnimationListener keeps
     * replaying its demo only while it stays zero.
     */
    float rating;
    ImageView handImage;
    private TextView rateActionText;
    private TextView rateUsText;
    private RelativeLayout rateUsLayout;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    Animation handAnimation;
    /**
     * Carries the delayed hand-demo starts and restarts; resetHandAnimation and onDestroy empty
     * it.
     */
    Handler handAnimHandler = new Handler();

    private Handler toggleHandler = new Handler();
    // Alternates the "rate us" text and layout with a circular reveal every 1.5 seconds
    private Runnable toggleRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The view showing now decides which view is revealed next, so each run flips
                // between the text and the layout.
                if (rateUsText.getVisibility() == View.VISIBLE) {
                    // Brought to front and hidden first so the reveal grows over the current view
                    // from nothing.
                    rateUsLayout.bringToFront();
                    rateUsLayout.setVisibility(View.INVISIBLE);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            // The circle starts at the left edge, half-way down, and grows to
                            // twice the width so it covers the whole view; for a 300 x 80 view the
                            // centre is (0, 40) and the end radius is 600.
                            int centerY = rateUsLayout.getHeight() / 2;
                            int endRadius = rateUsLayout.getWidth() * 2;
                            Animator anim = ViewAnimationUtils.createCircularReveal(rateUsLayout, 0, centerY, 0.0F, endRadius);
                            anim.setDuration(1000);
                            rateUsLayout.setVisibility(View.VISIBLE);
                            anim.start();
                            anim.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    // The old view is hidden only when the reveal finishes, so
                                    // there is no blank frame during the animation.
                                    if (rateUsText.getVisibility() == View.VISIBLE) {
                                        rateUsText.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Below Lollipop there is no circular reveal, so the views swap at once.
                        if (rateUsText.getVisibility() == View.VISIBLE) {
                            rateUsText.setVisibility(View.GONE);
                        }
                        rateUsLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    rateUsText.bringToFront();
                    rateUsText.setVisibility(View.INVISIBLE);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            int centerY = rateUsText.getHeight() / 2;
                            int endRadius = rateUsText.getWidth() * 2;
                            Animator anim = ViewAnimationUtils.createCircularReveal(rateUsText, 0, centerY, 0.0F, endRadius);
                            anim.setDuration(1000);
                            rateUsText.setVisibility(View.VISIBLE);
                            anim.start();
                            anim.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    if (rateUsLayout.getVisibility() == View.VISIBLE) {
                                        rateUsLayout.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (rateUsLayout.getVisibility() == View.VISIBLE) {
                            rateUsLayout.setVisibility(View.GONE);
                        }
                        rateUsText.setVisibility(View.VISIBLE);
                    }
                }
            } finally {
                // Rescheduled in finally so the loop keeps running even when a step throws; only
                // stopToggle or onDestroy ends it.
                toggleHandler.postDelayed(this, 1500);
            }
        }
    };

    /**
     * Expects an object with an "exit_ads" array; each entry needs app_name, app_icon_link,
     * app_play_store_link and version_number. A missing required key throws out of the loop, so
     * entries parsed before it are kept and later ones are dropped; malformed JSON or a missing
     * array gives an empty list, never null.
     */
    private ArrayList<ExitPageData> parseAds(String jsonString) {
        ArrayList<ExitPageData> list = new ArrayList<>();
        try {
            JSONObject data = new JSONObject(jsonString);
            if (data != JSONObject.NULL) {
                JSONArray objectArray = data.getJSONArray("exit_ads");
                if (objectArray != null && objectArray.length() > 0) {
                    for (int d = 0; d < objectArray.length(); d++) {
                        JSONObject object = objectArray.getJSONObject(d);
                        if (object != JSONObject.NULL) {
                            ExitPageData adsData = new ExitPageData();
                            adsData.setAppName(object.getString("app_name"));
                            adsData.setAppIconLink(object.getString("app_icon_link"));
                            try {
                                // The icon path is optional: its absence is caught here and the
                                // entry is still added with that field unset.
                                String localPath = object.getString("local_path_for_app_icon");
                                if (localPath != null) {
                                    adsData.setLocalPathForAppIcon(localPath);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            adsData.setAppPlayStoreLink(object.getString("app_play_store_link"));
                            adsData.setVersionNumber(object.getInt("version_number"));
                            list.add(adsData);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Opens R.string.app_url with ACTION_VIEW; if no app can handle it, the exception is swallowed
     * and nothing happens.
     */
    private void openAppStore() {
        try {
            Uri uri = Uri.parse(getString(R.string.app_url));
            Intent gotoStore = new Intent(Intent.ACTION_VIEW);
            gotoStore.setData(uri);
            startActivity(gotoStore);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the slots rather than the data, so at most six entries show and extras are ignored.
     * With fewer entries the remaining slots are blanked; with the six fallback entries, which
     * have no icon path, each slot keeps whatever image it already had.
     */
    private void bindAds(ArrayList<ExitPageData> data) {
        try {
            for (int i = 0; i < appSlots.size(); i++) {
                AppSlot slot = appSlots.get(i);
                if (i < data.size()) {
                    slot.title.setText(data.get(i).getAppName());
                    slot.image.setContentDescription(data.get(i).getAppName());
                    if (data.get(i).getLocalPathForAppIcon() != null) {
                        try {
                            File file = new File(data.get(i).getLocalPathForAppIcon());
                            // The icon is set only when the file is on disk; otherwise the slot's
                            // image is left unchanged.
                            if (file.exists()) {
                                Uri uri;
                                // From API 23 up the file is exposed through the FileProvider
                                // authority named by R.string.provider; older versions use a plain
                                // file URI.
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                                    uri = FileProvider.getUriForFile(this, getString(R.string.provider), file);
                                } else {
                                    uri = Uri.fromFile(file);
                                }
                                slot.image.setImageURI(uri);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    final int position = i;
                    // The listener reads data at click time, so after the poller refills the list
                    // a click opens the new link for that position.
                    slot.image.setOnClickListener(view -> {
                        try {
                            Uri uri = Uri.parse(data.get(position).getAppPlayStoreLink());
                            Intent gotoStore = new Intent(Intent.ACTION_VIEW);
                            gotoStore.setData(uri);
                            startActivity(gotoStore);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } else {
                    // A slot past the list shows no app.
                    slot.title.setText("");
                    slot.image.setImageResource(R.drawable.ic_app_placeholder);
                    slot.image.setOnClickListener(null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call builds a fresh dialog and resets rating to zero. The rating bar reports to this
     * activity's onRatingChanged, and the hand demo starts 200 ms later. Dismissing the dialog
     * stops the demo.
     */
    private void showRateDialog() {
        try {
            rating = 0;
            Dialog rateDialog = new Dialog(this);
            rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            rateDialog.setContentView(R.layout.dialog_rate_app);
            rateDialog.setCanceledOnTouchOutside(false);
            rateDialog.setCancelable(true);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            // Starts from the window's current attributes and only changes the size; they are
            // applied further down, after the content view is set.
            lp.copyFrom(rateDialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            handImage = rateDialog.findViewById(R.id.hand_image_view);
            ImageView closeView = rateDialog.findViewById(R.id.close_rate_dialog);
            rateActionText = rateDialog.findViewById(R.id.rate_5_stars);
            ratingBar = rateDialog.findViewById(R.id.simple_rating_bar);
            ratingBar.setOnRatingBarChangeListener(this);
            closeView.setOnClickListener(v -> rateDialog.dismiss());
            handAnimHandler.postDelayed(() -> {
                try {
                    rating = 0;
                    handImage.startAnimation(handAnimation);
                    handImage.setVisibility(View.VISIBLE);
                    // From here HandAnimationListener restarts the demo each time the hand
                    // animation ends, until the user rates.
                    handAnimation.setAnimationListener(new HandAnimationListener(this));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 200);
            rateActionText.setOnClickListener(v -> {
                try {
                    // Any tap on the action text records RateClick = true in RatePreference,
                    // whatever the rating leads to.
                    this.prefsEditor = ExitActivity.this.prefs.edit();
                    this.prefsEditor.putBoolean("RateClick", true);
                    this.prefsEditor.apply();
                    // An untouched bar (0) and ratings of 4 or more both go to the store; any
                    // other rating opens a feedback mail instead and leaves the dialog open.
                    if (rating == 0) {
                        openAppStore();
                        rateDialog.dismiss();
                    } else if (rating >= 4) {
                        openAppStore();
                        rateDialog.dismiss();
                    } else {
                        try {
                            DisplayMetrics displayMetrics = new DisplayMetrics();
                            ExitActivity.this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                            int height = displayMetrics.heightPixels;
                            int width = displayMetrics.widthPixels;
                            // The mail body lists model, manufacturer, OS release, device name and
                            // screen size in pixels, for example "Screen: 1080 X2340".
                            String deviceModel = "\n Model: " + Build.MODEL + " (" + Build.MANUFACTURER + ")";
                            String deviceInfo = deviceModel + "\n OS: " + Build.VERSION.RELEASE;
                            deviceInfo = deviceInfo + "\n Device: " + Build.DEVICE;
                            deviceInfo = deviceInfo + "\n Screen: " + width + " X" + height;
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            // The message/rfc822 type limits the chooser to mail apps; when none
                            // can take it, ActivityNotFoundException shows a toast.
                            emailIntent.setType("message/rfc822");
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@feedback.example"});
                            emailIntent.putExtra(Intent.EXTRA_TEXT, deviceInfo);
                            ExitActivity.this.startActivity(Intent.createChooser(emailIntent, "Send feedback..."));
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(ExitActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            rateDialog.getWindow().setAttributes(lp);
            rateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Covers every way out (close icon, back key, store path), so no hand-demo restart
            // stays queued after the dialog is gone.
            rateDialog.setOnDismissListener(dialog -> ExitActivity.this.resetHandAnimation());
            // Showing a dialog over a finishing activity would fail, so it is skipped in that
            // case.
            if (!ExitActivity.this.isFinishing()) {
                rateDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * removeCallbacksAndMessages(null) also drops anything else queued on toggleHandler. After
     * this the prompt stays on whichever view was showing, and nothing in this class posts the
     * loop again.
     */
    private void stopToggle() {
        try {
            toggleHandler.removeCallbacks(toggleRunnable);
            toggleHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels queued demo restarts before clearing the animation, so a pending post from
     * HandAnimationListener cannot bring the hand back.
     */
    private void resetHandAnimation() {
        try {
            handAnimHandler.removeCallbacksAndMessages(null);
            handImage.clearAnimation();
            handImage.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins lines with no separators, which is enough for JSON. A missing file gives an empty
     * string, and a read error also gives an empty string rather than partial text; it never
     * returns null.
     */
    public String readAdsFile() {
        StringBuilder text = new StringBuilder();
        File file = new File(adsFilePath);
        if (file.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(file));
                String line;

                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (text.length() > 0) {
                    text.delete(0, text.length());
                }
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return text.toString();
    }

    @Override
    public void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser) {
        if (fromUser) {
            try {
                this.rating = rating;
                resetHandAnimation();
                // Three stars or fewer label the button for feedback; above that it asks for a
                // five-star rating.
                if (rating <= 3) {
                    rateActionText.setText(getString(R.string.feedback));
                } else {
                    rateActionText.setText(getString(R.string.rate_5_star));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below; the rest of the setup is in one
        // try, so a failure skips every later step.
        setContentView(R.layout.activity_exit_net);
        try {
            handAnimation = AnimationUtils.loadAnimation(this, R.anim.hand_up);
            rateUsLayout = findViewById(R.id.rate_us_relative_layout);
            rateUsText = findViewById(R.id.rate_us);
            Button exitButton = findViewById(R.id.exit);
            prefs = getApplicationContext().getSharedPreferences("RatePreference", Context.MODE_PRIVATE);
            // Both prompt views open the dialog and stop the toggle loop, so the prompt stops
            // swapping once the dialog is open.
            rateUsText.setOnClickListener(v -> {
                try {
                    showRateDialog();
                    stopToggle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            rateUsLayout.setOnClickListener(v -> {
                try {
                    showRateDialog();
                    stopToggle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            exitButton.setOnClickListener(v -> finish());

            // Init dynamic app slots
            for (int i = 0; i < appImageIds.length; i++) {
                // Slots must be built before bindAds, which only walks appSlots.
                AppSlot slot = new AppSlot();
                slot.image = findViewById(appImageIds[i]);
                slot.title = findViewById(appTitleIds[i]);
                // Animation for the dynamic app slot images, one per slot
                Animation slotAnimation = AnimationUtils.loadAnimation(this, R.anim.exit_anim);
                // Overrides the duration in R.anim.exit_anim for each slot's own animation
                // instance.
                slotAnimation.setDuration(1700);
                slot.image.startAnimation(slotAnimation);
                appSlots.add(slot);
            }

            // Starts empty so the fallback loop below has a list to add to.
            ads = new ArrayList<>();
            try {
                adsJson = readAdsFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An empty or unreadable file switches to six local entries, which need FallbackAds
            // arrays of at least six items. A non-empty file that fails to parse gives an empty
            // list, which blanks every slot.
            if (adsJson != null && adsJson.length() > 0) {
                ads = parseAds(adsJson);
            } else {
                // Local fallback — only 6 ads
                for (int i = 0; i < 6; i++) {
                    ExitPageData data = new ExitPageData();
                    data.setAppPlayStoreLink(FallbackAds.playStoreLinks[i]);
                    data.setAppName(FallbackAds.appNames[i]);
                    ads.add(data);
                }
            }
            bindAds(ads);

            // Poll until the launcher reports the ads file is ready, then reload it
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Once the flag is true, the file is read again after 500 ms and polling
                        // stops, because nothing reposts this runnable on that path.
                        if (LauncherActivity.isExitAdsDownloaded()) {
                            runOnUiThread(() -> new Handler().postDelayed(() -> {
                                String adsText = null;
                                try {
                                    adsText = readAdsFile();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (adsText != null && adsText.length() > 0) {
                                    ArrayList<ExitPageData> pageData = parseAds(adsText);
                                    // The list is cleared only when the new parse gives entries,
                                    // so an empty result keeps the current ads; the slots are
                                    // rebound either way.
                                    if (pageData.size() > 0) {
                                        ads.clear();
                                    }
                                    ads.addAll(pageData);
                                    bindAds(ads);
                                }
                            }, 500));
                        } else {
                            // Checks again every 2 seconds until the launcher reports the file
                            // ready.
                            handler.postDelayed(this, 2000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 0);
            // The first swap of the prompt runs 1.5 seconds after creation.
            toggleHandler.postDelayed(toggleRunnable, 1500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Emptying the three handlers stops the poller, the toggle loop and the hand-demo
            // posts from touching views after the activity is gone.
            super.onDestroy();
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            if (handAnimHandler != null) {
                handAnimHandler.removeCallbacksAndMessages(null);
            }
            if (toggleHandler != null) {
                toggleHandler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
