/*
 * Checks StoragePermissionHelper's two request codes: 34, which home asks for at startup, and 33,
 * which My Creations and the rationale path use. The shared listener records each callback in
 * calls, in order: the string "granted" for onRequestGranted and the PermissionType for
 * onPermissionGranted. A test can therefore tell which callback fired and how often. advise sets
 * the shadow package manager's rationale answer to steer the denied branch, and findText reaches
 * dialog buttons by their label.
 */
package quanero.apps.weddingcardmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import quanero.apps.weddingcardmaker.permissions.StoragePermissionHelper;

@RunWith(RobolectricTestRunner.class)
public class StoragePermissionHelperTest {

    private static final String WRITE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String[] PERMISSIONS = {WRITE};

    /**
     * JUnit builds a new test instance for each test, so each test starts with an empty list.
     */
    private final List<Object> calls = new ArrayList<>();

    private final StoragePermissionHelper.PermissionListener listener = new StoragePermissionHelper.PermissionListener() {
        @Override
        public void onRequestGranted() {
            calls.add("granted");
        }

        @Override
        public void onPermissionGranted(StoragePermissionHelper.PermissionType type) {
            calls.add(type);
        }
    };

    private static void advise(Activity activity, boolean rationale) {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, rationale);
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string, checking a
     * view before its children. It returns null when nothing matches. contentEquals compares
     * characters only, so styled text still matches.
     */
    private static View findText(View view, String text) {
        View found = view instanceof TextView && text.contentEquals(((TextView) view).getText()) ? view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = findText(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    // Job 9: home asks for storage (34) on first launch only; a granted 34 reports WRITE.
    @Test
    public void startupRequestOnFirstLaunchReportsWriteGrant() {
        LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(34, shadowOf(home).getLastRequestedPermission().requestCode);

        // The result is fed straight into the helper, as the activity's own callback would. Code
        // 34 with a grant reports WRITE through onPermissionGranted.
        StoragePermissionHelper.onRequestPermissionsResult(home, 34, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED}, listener);
        assertEquals(StoragePermissionHelper.PermissionType.WRITE, calls.get(0));

        // A second launch in the same test asks for nothing, so whatever marks the first launch
        // outlives that activity.
        LauncherActivity again = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    // Job 9: My Creations without storage asks (33); the grant reaches it and its pages appear.
    @Test
    public void creationsRequestThenGrantShowsPages() {
        FinalCreationsActivity creations = Robolectric.buildActivity(FinalCreationsActivity.class).setup().get();
        assertEquals(33, shadowOf(creations).getLastRequestedPermission().requestCode);
        ViewPager pager = creations.findViewById(R.id.creation_view_pager);
        // Without the permission the pager gets no adapter.
        assertNull(pager.getAdapter());

        // The shadow grant comes first, so any permission check the activity makes while handling
        // the result sees it as granted.
        shadowOf(creations).grantPermissions(WRITE);
        creations.onRequestPermissionsResult(33, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(3, pager.getAdapter().getCount());
    }

    // Job 9 rule: a granted 33 reports the grant; a denied one toasts while a rationale may show,
    // else prompts for the app's settings.
    @Test
    public void results33GrantToastOrSettingsPrompt() {
        LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        int[] denied = {PackageManager.PERMISSION_DENIED};
        StoragePermissionHelper.onRequestPermissionsResult(home, 33, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED}, listener);
        // A granted 33 goes to onRequestGranted, not to onPermissionGranted.
        assertEquals("granted", calls.get(0));

        advise(home, true);
        StoragePermissionHelper.onRequestPermissionsResult(home, 33, PERMISSIONS, denied, listener);
        // When a rationale may be shown, a denial only toasts and opens no alert dialog.
        assertEquals("Sorry..please allow storage permission in app settings", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        advise(home, false);
        StoragePermissionHelper.onRequestPermissionsResult(home, 33, PERMISSIONS, denied, listener);
        // When no rationale may be shown, a denial opens an alert whose positive button starts
        // this app's details page in system settings.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + home.getPackageName(), settings.getDataString());
        // Still one entry: neither denial reached the listener.
        assertEquals(1, calls.size());
    }

    // Job 9 rule: requestPermission runs at once when granted, else shows the rationale whose Continue asks 33.
    @Test
    public void requestPermissionRunsOrShowsRationale() {
        LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        advise(home, true);
        StoragePermissionHelper.requestPermission(home, () -> calls.add("ran"));
        // Not granted and rationale allowed: the action waits, and a dialog shows instead.
        assertTrue(calls.isEmpty());
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());

        // No id for Continue is used here, so it is found by its label in the dialog's view tree.
        findText(rationale.getWindow().getDecorView(), "Continue").performClick();
        // Continue asks for 34 at once. After 100 ms of looper time the last request is 33, so a
        // second, delayed request follows.
        assertEquals(34, shadowOf(home).getLastRequestedPermission().requestCode);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(33, shadowOf(home).getLastRequestedPermission().requestCode);

        shadowOf(home).grantPermissions(WRITE);
        StoragePermissionHelper.requestPermission(home, () -> calls.add("ran"));
        // Once the permission is granted, the action has already run by the time requestPermission
        // returns.
        assertEquals("ran", calls.get(0));
    }
}
