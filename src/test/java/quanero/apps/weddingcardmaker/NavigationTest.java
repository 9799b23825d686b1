package quanero.apps.weddingcardmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import quanero.apps.weddingcardmaker.ads.ActionGate;
import quanero.apps.weddingcardmaker.ads.AdManager;
import quanero.apps.weddingcardmaker.exitpage_new.ExitActivity;

/**
 * Tests of the screens around the editor: splash, home, gallery and exit.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Runs after every test, so gated state one test leaves is not seen by the next.
        ActionGate.releaseAds();
    }

    // Gated actions run on a background thread: give them real time and idle the main looper.
    private static Intent awaitStarted(Activity activity, long millis) throws InterruptedException {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Polls every 100 ms of real time up to millis. It returns null when nothing starts, which
        // a test uses to assert no second start.
        for (long waited = 0; next == null && waited < millis; waited += 100) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    private static void awaitFinishing(Activity activity) throws InterruptedException {
        // Gives up after 50 rounds of about 20 ms without failing, and callers assert the outcome.
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    private ShapeImagesActivity openGallery(int key, boolean fromHome) {
        new AdManager(app);
        Intent intent = new Intent(app, ShapeImagesActivity.class).putExtra("key", key);
        // "main" marks a gallery opened from home. Without it, a tap returns a result instead of
        // opening the editor.
        if (fromHome) {
            intent.putExtra("main", true);
        }
        ShapeImagesActivity activity = Robolectric.buildActivity(ShapeImagesActivity.class, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void tapCell(Activity activity, int position) {
        RecyclerView grid = activity.findViewById(R.id.grid_view);
        // Scrolling first gives the cell a bound holder, since a cell off screen would give null.
        grid.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.root_card_view).performClick();
    }

    private static void assertStarted(Class<?> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    // Job 1: the launcher activity (splash) hands on to home at its 5th one-second tick.
    @Test
    public void splashOpensHomeAtFifthTick() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertStarted(SplashActivity.class, launch);
        // Real time is measured because the ticks advance in real time. 3500 ms leaves slack below
        // the 4 s of the fifth tick.
        long realStart = System.currentTimeMillis();
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

        Intent next = awaitStarted(splash, 10000);

        assertStarted(LauncherActivity.class, next);
        // Ticks at 0, 1, 2, 3, 4 s: the hand-on waits for the 5th.
        assertTrue(System.currentTimeMillis() - realStart >= 3500);
    }

    // Job 1 rule: ticks queued while the main thread is busy past the 5th still hand on, and only once.
    @Test
    public void splashHandsOnOnceAfterBusyStart() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The main looper is not run meanwhile, so the ticks up to the 6th wait in its queue.
        Thread.sleep(5500);

        assertStarted(LauncherActivity.class, awaitStarted(splash, 3000));
        // A further 1.5 s wait must find nothing, so home is started only once.
        assertNull(awaitStarted(splash, 1500));
    }

    // Job 2: home asks for storage (34) and opens each gallery, My Creations and, on back, the exit page.
    @Test
    public void homeRequestsStorageAndOpensEachScreen() {
        LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(home);
        // The home screen asks with request 34, while the editor's save uses 33.
        assertEquals(34, shadow.getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadow.getLastRequestedPermission().requestedPermissions[0]);

        int[] buttons = {R.id.horizontal_button, R.id.vertical_button, R.id.square_button};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            Intent gallery = shadow.getNextStartedActivity();
            assertStarted(ShapeImagesActivity.class, gallery);
            assertTrue(gallery.getBooleanExtra("main", false));
            // The buttons in order give keys 1, 2 and 3.
            assertEquals(i + 1, gallery.getIntExtra("key", 0));
        }

        home.findViewById(R.id.my_creations_button).performClick();
        assertStarted(FinalCreationsActivity.class, shadow.getNextStartedActivity());

        // Back opens ExitActivity and finishes home instead of just closing it.
        home.onBackPressed();
        assertStarted(ExitActivity.class, shadow.getNextStartedActivity());
        assertTrue(home.isFinishing());
    }

    // Job 3: the grid holds 12 backgrounds plus a two-column ad slot at 10; from home a tap opens the editor.
    @Test
    public void galleryFromHomeOpensEditorWithTappedBackground() throws Exception {
        ShapeImagesActivity gallery = openGallery(2, true);
        RecyclerView grid = gallery.findViewById(R.id.grid_view);
        // 12 backgrounds plus one ad slot make 13 items. The slot is view type 1 at position 10
        // and spans both columns.
        assertEquals(13, grid.getAdapter().getItemCount());
        assertEquals(1, grid.getAdapter().getItemViewType(10));
        GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) grid.getLayoutManager()).getSpanSizeLookup();
        assertEquals(2, spans.getSpanSize(10));
        assertEquals(1, spans.getSpanSize(3));

        tapCell(gallery, 1);
        // From home the tap goes through the gate on a background thread, hence the wait of up to
        // 5 s.
        Intent editor = awaitStarted(gallery, 5000);

        assertStarted(MainActivity.class, editor);
        assertEquals(2, editor.getIntExtra("value", 0));
        // From home, "id" carries the background's resource id, not its index.
        assertEquals((int) ShapeImageIds.verticalIds[1], editor.getIntExtra("id", 0));
    }

    // Job 3 rule: from the editor a tap returns the background index, skipping the ad slot at 10;
    // the horizontal gallery returns after 100 ms without the gate.
    @Test
    public void galleryFromEditorReturnsIndexSkippingAdSlot() throws Exception {
        // Each row is key, tapped position and expected index. Position 12 lies past the slot at
        // 10, so it returns 11.
        int[][] keyTapIndex = {{3, 12, 11}, {3, 3, 3}, {1, 12, 11}};
        for (int[] c : keyTapIndex) {
            ShapeImagesActivity gallery = openGallery(c[0], false);
            tapCell(gallery, c[1]);
            awaitFinishing(gallery);

            assertTrue(gallery.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
            assertEquals(c[2], shadowOf(gallery).getResultIntent().getIntExtra("id", -1));
        }
    }

    // The centre colour of the background a grid cell shows, once Glide has loaded it.
    private static int shownColour(RecyclerView grid, int position) throws InterruptedException {
        ImageView image = grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.image_view);
        // Waits up to about 2 s for Glide to set a drawable.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        Bitmap shown = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        image.getDrawable().setBounds(0, 0, 10, 10);
        image.getDrawable().draw(new Canvas(shown));
        return shown.getPixel(5, 5);
    }

    // Job 3 rule: a gallery opened offline gains its ad slot at 10 when the device comes online,
    // and the cells shown after it move down one with their backgrounds.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryOpenedOfflineAddsAdSlotOnceOnline() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        // With no active network at open, the grid has 12 cells and no slot.
        shadowOf(manager).setActiveNetworkInfo(null);
        ShapeImagesActivity gallery = openGallery(2, false);
        RecyclerView grid = gallery.findViewById(R.id.grid_view);
        assertEquals(12, grid.getAdapter().getItemCount());
        grid.scrollToPosition(11);
        ShadowLooper.idleMainLooper();
        // The colour at position 10 is kept to check it moves to 11 once the slot is added.
        int tenth = shownColour(grid, 10);

        shadowOf(manager).setActiveNetworkInfo(online);
        // The layout request and two idles let the connectivity change reach the adapter and the
        // grid rebind.
        grid.requestLayout();
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper();

        assertEquals(13, grid.getAdapter().getItemCount());
        assertEquals(1, grid.findViewHolderForAdapterPosition(10).getItemViewType());
        assertEquals(tenth, shownColour(grid, 11));
    }
}
