/*
 * Robolectric tests drive the My Creations screen by writing three-byte card files into a "WEDDING
 * CARD MAKER" folder on external storage, opening FinalCreationsActivity, and inspecting its
 * square and vertical fragment pages. Card order depends only on file modification time, so each
 * card() call sets its own timestamp. Storage permission is granted in setUp before any activity
 * opens, so a test that needs it denied must revoke it before open(). Taps on cells reach the
 * share screen through background work, so tapAndAwaitShare polls for the started intent, and
 * tearDown releases ActionGate's ads after every test.
 */
package quanero.apps.weddingcardmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import quanero.apps.weddingcardmaker.ads.ActionGate;
import quanero.apps.weddingcardmaker.creations.SquareCreationsFragment;
import quanero.apps.weddingcardmaker.creations.VerticalCreationsFragment;

@RunWith(RobolectricTestRunner.class)
public class FinalCreationsActivityTest {

    /**
     * Card folder shared by all helpers; setUp creates it and card() writes into it.
     */
    private File dir;

    @Before
    public void setUp() {
        // Granted here so open() builds the tabs; the denial test overrides this grant before
        // opening.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dir = new File(Environment.getExternalStorageDirectory(), "WEDDING CARD MAKER");
        // The result of mkdirs is not checked, so a folder that already exists does not fail
        // setup.
        dir.mkdirs();
    }

    @After
    public void tearDown() {
        // ActionGate is reached through a static call, so its ads are released after each test
        // rather than being left for the next one.
        ActionGate.releaseAds();
    }

    /**
     * The three bytes are not a real image; only the name prefix and the timestamp matter to the
     * list. For example, modifiedSeconds 3000 becomes 3,000,000 ms, and the assertion fails early
     * if the timestamp cannot be set.
     */
    private File card(String name, long modifiedSeconds) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        assertTrue(file.setLastModified(modifiedSeconds * 1000));
        return file;
    }

    private FinalCreationsActivity open() {
        // setup() runs the lifecycle through resume, and visible() attaches the window so the
        // grids get laid out.
        FinalCreationsActivity activity = Robolectric.buildActivity(FinalCreationsActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static View page(FinalCreationsActivity activity, Class<? extends Fragment> type) {
        View found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Keeps the view of the last matching fragment, and stays null if none matches or its
            // view is not created yet.
            found = type.isInstance(f) ? f.getView() : found;
        }
        return found;
    }

    private static RecyclerView grid(View page) {
        // Both pages use the same grid id, so the lookup must be scoped to one page's view.
        return page.findViewById(R.id.square_grid);
    }

    private static View cell(View page, int position) {
        // Idling first lets pending layout bind the holder; an unbound position returns null and
        // would throw here.
        ShadowLooper.idleMainLooper();
        return grid(page).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.root_card_view);
    }

    // The tap opens the share screen through ActionGate on a background thread.
    private static Intent tapAndAwaitShare(Activity activity, View cell) throws InterruptedException {
        cell.performClick();
        Intent next = null;
        // Up to 50 rounds of 20 ms, about one second of real time, give the background work time
        // to post the launch, which the idle then runs.
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            next = shadowOf(activity).getNextStartedActivity();
        }
        // If nothing started, next is null and this line throws, failing the test.
        assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    // Job 7: the Square tab lists square_ cards newest first and a tap opens the share screen with its path.
    @Test
    public void squareTabListsNewestFirstAndTapOpensShare() throws Exception {
        // Timestamps run out of name order, so the expected order is newest (3000), middle (2000),
        // oldest (1000); vertical_1 is the newest file overall but must not be counted among the
        // three.
        File oldest = card("square_2.jpg", 1000);
        File newest = card("square_1.jpg", 3000);
        File middle = card("square_3.jpg", 2000);
        card("vertical_1.jpg", 4000);
        FinalCreationsActivity activity = open();
        View square = page(activity, SquareCreationsFragment.class);
        assertEquals(3, grid(square).getAdapter().getItemCount());
        assertEquals(View.GONE, square.findViewById(R.id.no_images).getVisibility());

        File[] expected = {newest, middle, oldest};
        for (int i = 0; i < expected.length; i++) {
            // getNextStartedActivity consumes each intent, so every tap is matched to its own
            // launch.
            Intent share = tapAndAwaitShare(activity, cell(square, i));
            assertEquals(expected[i].getAbsolutePath(), share.getStringExtra("share_path"));
        }

        // The Vertical tab lists only vertical_ cards.
        View vertical = page(activity, VerticalCreationsFragment.class);
        assertEquals(1, grid(vertical).getAdapter().getItemCount());
    }

    // Job 7: a deletion reported back by the share screen drops that card from the list.
    @Test
    public void deletionInShareScreenDropsCard() throws Exception {
        card("square_1.jpg", 1000);
        File opened = card("square_2.jpg", 2000);
        FinalCreationsActivity activity = open();
        View square = page(activity, SquareCreationsFragment.class);
        // Position 0 is square_2, because its time of 2000 is newer than 1000.
        Intent share = tapAndAwaitShare(activity, cell(square, 0));
        assertEquals(opened.getAbsolutePath(), share.getStringExtra("share_path"));

        // The static flag is set only around the result delivery and cleared at the end of the
        // test.
        ShareActivity.imageDeleted = true;
        // Copying the share intent keeps its share_path, and deleted_path names the file to drop.
        shadowOf(activity).receiveResult(share, Activity.RESULT_OK, new Intent(share).putExtra("deleted_path", opened.getAbsolutePath()));
        ShadowLooper.idleMainLooper();

        assertEquals(1, grid(square).getAdapter().getItemCount());
        ShareActivity.imageDeleted = false;
    }

    // Job 7 rule: long press starts delete mode; back leaves it first; the next back closes My Creations.
    @Test
    public void backLeavesDeleteModeBeforeClosing() throws Exception {
        card("square_1.jpg", 1000);
        FinalCreationsActivity activity = open();
        View square = page(activity, SquareCreationsFragment.class);
        View deleteButton = square.findViewById(R.id.deleteImages);

        // A long press enters delete mode and selects the pressed cell, which shows its tick.
        cell(square, 0).performLongClick();
        assertEquals(View.VISIBLE, deleteButton.getVisibility());
        assertEquals(View.VISIBLE, cell(square, 0).findViewById(R.id.tick_symbol).getVisibility());

        // The first back press only leaves delete mode, clearing the button and the tick.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, deleteButton.getVisibility());
        assertEquals(View.GONE, cell(square, 0).findViewById(R.id.tick_symbol).getVisibility());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // Job 7 rule: with storage denied there are no tabs, and back closes My Creations.
    @Test
    public void backClosesWithoutStoragePermission() {
        // This must come before open(), because it overrides the grant made in setUp.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FinalCreationsActivity activity = open();

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Needs delete mode to be active: the button opens a confirm dialog, whose yes button deletes
     * the selection before the idle refreshes the list.
     */
    private static void deleteSelected(View page) {
        page.findViewById(R.id.deleteImages).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.delete_yes_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    // Job 7: multi-select delete removes the selected files from disk and the list; none left shows no_images.
    @Test
    public void multiSelectDeleteRemovesFilesAndShowsEmptyState() throws Exception {
        File oldest = card("square_1.jpg", 1000);
        File kept = card("square_2.jpg", 2000);
        File newest = card("square_3.jpg", 3000);
        FinalCreationsActivity activity = open();
        View square = page(activity, SquareCreationsFragment.class);

        // The long press selects position 0, the newest card (3000); in delete mode a tap on
        // position 2, the oldest, adds it to the selection instead of opening share.
        cell(square, 0).performLongClick();
        cell(square, 2).performClick();
        deleteSelected(square);

        assertFalse(newest.exists());
        assertFalse(oldest.exists());
        assertTrue(kept.exists());
        assertEquals(1, grid(square).getAdapter().getItemCount());
        // The delete button hides once the delete is done, which shows that delete mode has ended.
        assertEquals(View.GONE, square.findViewById(R.id.deleteImages).getVisibility());

        // The kept card is now at position 0; deleting it leaves the list empty.
        cell(square, 0).performLongClick();
        deleteSelected(square);

        assertFalse(kept.exists());
        assertEquals(0, grid(square).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, square.findViewById(R.id.no_images).getVisibility());
    }
}
