/*
 * Tests the exit page: its six app slots, the icons they draw, the exit button, and the rate
 * dialog, whose action depends on the stars touched. The slots are filled either from a built-in
 * fallback list or from an exit-ads JSON file on external storage. Each test opens the activity
 * made visible so its views have real sizes, then taps views or sends touch events and idles the
 * main looper. Results are read from slot titles, drawn pixels and the intents the activity
 * starts.
 */
package quanero.apps.weddingcardmaker.exitpage_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;

import quanero.apps.weddingcardmaker.R;

@RunWith(RobolectricTestRunner.class)
public class ExitActivityTest {

    /**
     * Index i is slot i + 1 in the layout.
     */
    private static final int[] TITLES = {R.id.app_title_1, R.id.app_title_2, R.id.app_title_3,
            R.id.app_title_4, R.id.app_title_5, R.id.app_title_6};

    private ExitActivity open() {
        // visible() attaches the window and lays it out, which touchStar and the pixel test need
        // for non-zero view sizes.
        return Robolectric.buildActivity(ExitActivity.class).setup().visible().get();
    }

    private static String title(ExitActivity activity, int slot) {
        return ((TextView) activity.findViewById(TITLES[slot])).getText().toString();
    }

    // Opens the rate dialog and waits past its 200 ms start, which resets the rating.
    private static Dialog openRateDialog(ExitActivity activity) {
        activity.findViewById(R.id.rate_us).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        return ShadowDialog.getLatestDialog();
    }

    private static void touchStar(Dialog dialog, int star) {
        View bar = dialog.findViewById(R.id.simple_rating_bar);
        // Aims one pixel left of the right edge of the chosen star, taking five equal stars across
        // the bar. With a 500 px bar, star 2 gives 500 * 2 / 5 - 1 = 199.
        float x = bar.getWidth() * star / 5f - 1;
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point and time act as a single tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
    }

    private static void assertOpened(ExitActivity activity, String url) {
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }

    // Job 8: with no exit ads file the six slots show the fallback apps; a tap opens its store link; exit closes.
    @Test
    public void fallbackSlotsOpenStoreAndExitFinishes() {
        ExitActivity activity = open();
        for (int i = 0; i < 6; i++) {
            // The fallback names fill the slots in their list order.
            assertEquals(FallbackAds.appNames[i], title(activity, i));
        }

        activity.findViewById(R.id.app_image_1).performClick();
        // Tapping the first icon opens the first fallback store link as a VIEW intent.
        assertOpened(activity, FallbackAds.playStoreLinks[0]);

        activity.findViewById(R.id.exit).performClick();
        assertTrue(activity.isFinishing());
    }

    // Job 8: each of the six slots draws its icon once its grow-in animation has run.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void everySlotDrawsItsIcon() {
        ExitActivity activity = open();
        View root = activity.getWindow().getDecorView();
        // The screen is redrawn after each of three seconds of looper time so the grow-in
        // animations advance. Only the last drawing is sampled.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int second = 0; second < 3; second++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            root.draw(new Canvas(screen));
        }
        int[] images = {R.id.app_image_1, R.id.app_image_2, R.id.app_image_3,
                R.id.app_image_4, R.id.app_image_5, R.id.app_image_6};
        int[] place = new int[2];
        int iconColour = 0;
        for (int i = 0; i < 6; i++) {
            View image = activity.findViewById(images[i]);
            image.getLocationInWindow(place);
            // Each icon is sampled an eighth of its width in from the left, at half its height.
            int pixel = screen.getPixel(place[0] + image.getWidth() / 8, place[1] + image.getHeight() / 2);
            if (i == 0) {
                iconColour = pixel;
                // The first slot's sample must differ from a pixel two to the left of its image,
                // so something other than the background is drawn there. Every slot must then
                // match that colour.
                assertNotEquals(screen.getPixel(place[0] - 2, place[1] + image.getHeight() / 2), iconColour);
            }
            assertEquals("slot " + (i + 1), iconColour, pixel);
        }
    }

    // Job 8: an exit ads file fills the slots with its apps.
    @Test
    public void exitAdsFileFillsSlots() throws Exception {
        // Written before the activity opens. The JSON uses single quotes and holds an exit_ads
        // array of app objects.
        File file = new File(Environment.getExternalStorageDirectory(), ".Visu/scripts/vs_exitAds.txt");
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            // %s takes the app name; the other fields hold fixed values.
            String app = "{'app_name':'%s','app_icon_link':'i','app_play_store_link':'market://x','version_number':1}";
            out.write("{'exit_ads':[" + String.format(app, "Alpha") + "," + String.format(app, "Beta") + "]}");
        }
        ExitActivity activity = open();
        // One second of looper time lets the file's contents reach the slots before the titles are
        // read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The file's apps fill the slots from the first one, in file order.
        assertEquals("Alpha", title(activity, 0));
        assertEquals("Beta", title(activity, 1));
    }

    // Job 8 rule: 1-3 stars send feedback by e-mail.
    @Test
    public void lowRatingSendsFeedbackMail() {
        ExitActivity activity = open();
        Dialog dialog = openRateDialog(activity);
        touchStar(dialog, 2);
        TextView action = dialog.findViewById(R.id.rate_5_stars);
        // Two stars switch the action button's label to the feedback string.
        assertEquals(activity.getString(R.string.feedback), action.getText().toString());

        action.performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The mail goes through a chooser that wraps a SEND of type message/rfc822.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
    }

    // Job 8 rule: 5 stars, or no star touched, open the store page.
    @Test
    public void topOrNoRatingOpensStorePage() {
        ExitActivity activity = open();
        String appUrl = activity.getString(R.string.app_url);

        Dialog dialog = openRateDialog(activity);
        touchStar(dialog, 5);
        TextView action = dialog.findViewById(R.id.rate_5_stars);
        // Five stars show the rate_5_star label, and the action then opens the app_url page.
        assertEquals(activity.getString(R.string.rate_5_star), action.getText().toString());
        action.performClick();
        assertOpened(activity, appUrl);

        // Opened again with no star touched, the dialog still leads to the store page. The reset
        // on opening keeps the earlier five stars from counting.
        openRateDialog(activity).findViewById(R.id.rate_5_stars).performClick();
        assertOpened(activity, appUrl);
    }
}
