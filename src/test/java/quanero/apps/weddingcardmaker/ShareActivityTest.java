/*
 * Drives ShareActivity, and in one test its landscape twin, against a real card. Before each test
 * a red JPEG is written to the app's folder on external storage, and every activity is built with
 * that file's path under "share_path". Each test clicks a button, lets the main looper run for a
 * second, then checks the toast, the started intent, the confirm dialog, whether the file still
 * exists and the activity's result. Native graphics mode lets the bitmap really encode and decode.
 */
package quanero.apps.weddingcardmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import quanero.apps.weddingcardmaker.ads.AdManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareActivityTest {

    /**
     * Row i belongs to BUTTONS[i]. The package name is what the SEND intent must target, and the
     * display name is what the not-installed toast must show, so both arrays must keep the same
     * order.
     */
    private static final String[][] APPS = {
            {"com.facebook.katana", "Facebook"}, {"com.whatsapp", "WhatsApp"},
            {"com.twitter.android", "Twitter"}, {"com.instagram.android", "Instagram"}};
    private static final int[] BUTTONS = {R.id.facebook, R.id.whatsapp, R.id.twitter, R.id.instagram};

    private final Application app = RuntimeEnvironment.getApplication();
    private File card;

    @Before
    public void saveCard() throws Exception {
        // Constructing an AdManager makes it the instance AdManager.getInstance returns, so one
        // exists before any activity is started.
        new AdManager(app);
        File dir = new File(android.os.Environment.getExternalStorageDirectory(), "WEDDING CARD MAKER");
        // mkdirs returns false when the folder is already there, so this assert also checks that
        // each test starts with no card folder.
        assertTrue(dir.mkdirs());
        card = new File(dir, "square_1.jpg");
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(card)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private <T extends Activity> T start(Class<T> type) {
        Intent intent = new Intent(app, type).putExtra("share_path", card.getAbsolutePath());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // One second of looper time lets work that the click posts or delays, such as a toast or a
        // dialog, run before the test checks it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    // Job 6: the saved card is previewed, and each social button says so when its app is missing.
    @Test
    public void share_showsCard_andToastsWhenAppsAreMissing() throws Exception {
        ShareActivity activity = start(ShareActivity.class);
        ImageView preview = activity.findViewById(R.id.preview_image);
        // The preview loads off the main thread, so this polls up to 100 times with 20 ms sleeps,
        // about two seconds, and idles the looper between polls. The assert below fails if nothing
        // arrived.
        for (int i = 0; i < 100 && preview.getDrawable() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(preview.getDrawable());

        for (int i = 0; i < BUTTONS.length; i++) {
            click(activity, BUTTONS[i]);
            // No package is installed here, so each button toasts; for i = 1 the text is "WhatsApp
            // is not currently installed on your phone".
            assertEquals(APPS[i][1] + " is not currently installed on your phone", ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // Job 6: installed apps get a SEND of the card's FileProvider uri in their package; "more" opens a chooser.
    @Test
    public void share_sendsCardToInstalledAppsAndChooser() {
        for (String[] target : APPS) {
            PackageInfo info = new PackageInfo();
            info.packageName = target[0];
            // A bare PackageInfo with only the package name is enough for the package manager to
            // list the app.
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        ShareActivity activity = start(ShareActivity.class);
        for (int i = 0; i < BUTTONS.length; i++) {
            click(activity, BUTTONS[i]);
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(APPS[i][0], sent.getPackage());
            // The card goes out as a content uri whose authority is the app's provider string, not
            // as a file path.
            Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content", stream.getScheme());
            assertEquals(activity.getString(R.string.provider), stream.getAuthority());
        }
        click(activity, R.id.more);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent as its EXTRA_INTENT, and that inner intent must still
        // carry the stream.
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, inner.getAction());
        assertNotNull(inner.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // Job 6: delete asks first; "no" keeps the card, "yes" deletes it and returns its path.
    @Test
    public void delete_noKeepsCard_yesDeletesAndReturnsPath() {
        ShareActivity activity = start(ShareActivity.class);
        click(activity, R.id.delete);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // No closes the dialog and leaves both the file and the activity as they were.
        dialog.findViewById(R.id.no).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertTrue(card.exists());
        assertFalse(activity.isFinishing());

        click(activity, R.id.delete);
        // Yes is clicked on the dialog object taken after the first delete click, so this relies
        // on delete showing that same dialog again.
        dialog.findViewById(R.id.yes).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(card.exists());
        assertTrue(ShareActivity.imageDeleted);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The deleted file's absolute path comes back in the result under "deleted_path".
        assertEquals(card.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("deleted_path"));
    }

    // Job 6: home goes back to LauncherActivity with CLEAR_TOP (run on the landscape twin, which shares the screen).
    @Test
    public void home_returnsToLauncherOnLandscapeTwin() {
        Activity activity = start(LandScapeShareActivity.class);
        click(activity, R.id.home);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), home.getComponent().getClassName());
        // Only the CLEAR_TOP bit is checked; other flags may be set as well.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }
}
