/*
 * Robolectric tests for the frame crop and hand crop activities and for BitmapLoader, run with
 * native graphics so bitmaps hold real pixels. Each activity test writes a solid blue photo to a
 * temp file and starts the activity with that path under the activity's own extra key. It then
 * drives the activity through view clicks and synthetic touches, reads the result intent and
 * decodes the PNG it names. The helpers idle the main looper after starting and after each click,
 * so posted work has finished before the assertions look at layout or results.
 */
package quanero.apps.weddingcardmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import quanero.apps.weddingcardmaker.utils.BitmapLoader;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropActivitiesTest {

    /**
     * The solid blue fill makes photo pixels easy to tell apart from frame art or transparency.
     * The suffix follows the format, and quality 100 matters only for JPEG, since PNG is lossless.
     */
    private static File writeImage(int width, int height, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = File.createTempFile("photo", format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        }
        return file;
    }

    /**
     * Puts the image path in the extra named by key and runs the activity to resumed with setup().
     * It then idles the looper so that work posted during start has run.
     */
    private static <T extends Activity> T start(Class<T> type, String key, File image) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra(key, image.getAbsolutePath());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * The one-second idle lets work that the click posts with up to a second's delay run before
     * the caller asserts.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Traces the square clockwise as one gesture: a down at the first corner, ten evenly spaced
     * moves along each of the four edges (forty in all), and an up back at the start. For from 25
     * and to 75, the first edge moves x through 30, 35 and on to 75 while y stays at 25. All
     * events share one timestamp and metaState 0.
     */
    private static void drawSquare(View view, int from, int to) {
        long t = SystemClock.uptimeMillis();
        int[][] corners = {{from, from}, {to, from}, {to, to}, {from, to}, {from, from}};
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, from, 0));
        for (int c = 1; c < corners.length; c++) {
            for (int step = 1; step <= 10; step++) {
                float x = corners[c - 1][0] + (corners[c][0] - corners[c - 1][0]) * step / 10f;
                float y = corners[c - 1][1] + (corners[c][1] - corners[c - 1][1]) * step / 10f;
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
            }
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, from, from, 0));
    }

    // Job 5, frame crop: frame 3 then done returns a square PNG with the photo inside the mask and the frame art on its edge.
    @Test
    public void frameCrop_returnsSquarePngMaskedAndFramed() throws Exception {
        // A 600 x 400 JPEG. The crop area's side is read from the relative layout's width, which
        // must already be set by the activity.
        Activity activity = start(CropImageActivityLandScape.class, "crop_imagePath", writeImage(600, 400, Bitmap.CompressFormat.JPEG));
        int side = activity.findViewById(R.id.my_view_relative_layout).getLayoutParams().width;
        assertTrue(side > 0);
        click(activity, R.id.img_btn3);
        click(activity, R.id.ib_done);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The extra final holds the saved file's path, and that file must sit directly in the
        // cache directory.
        File result = new File(shadowOf(activity).getResultIntent().getStringExtra("final"));
        assertEquals(activity.getCacheDir(), result.getParentFile());
        Bitmap png = BitmapFactory.decodeFile(result.getPath());
        assertEquals(side, png.getWidth());
        assertEquals(side, png.getHeight());
        // mask_3 covers the whole square, so the photo fills the centre; frame_3's border paints the corner.
        int centre = png.getPixel(side / 2, side / 2);
        assertEquals(255, Color.alpha(centre));
        // Blue above 200 and red below 60 accept the blue photo with some blending, while alpha
        // 255 shows the mask left no hole there.
        assertTrue(Color.blue(centre) > 200 && Color.red(centre) < 60);
        Bitmap frame = BitmapFactory.decodeResource(activity.getResources(), R.drawable.frame_3);
        // Pixel 1,1 of the frame resource is the reference. Each channel of the output's corner
        // may differ from it by less than 8 rather than matching exactly.
        int frameCorner = frame.getPixel(1, 1);
        int corner = png.getPixel(1, 1);
        assertEquals(255, Color.alpha(corner));
        assertTrue(Math.abs(Color.red(corner) - Color.red(frameCorner)) < 8);
        assertTrue(Math.abs(Color.blue(corner) - Color.blue(frameCorner)) < 8);
    }

    // Rule: the loader caps both sides at maxSize keeping the ratio, and leaves a small image as it is.
    @Test
    public void bitmapLoader_capsLargeImagesAndKeepsSmallOnes() throws Exception {
        // maxSize is a static shared by all callers, so it is set here instead of relying on its
        // starting value. A 2000 x 1000 image samples by 2 to 1000 x 500 and is then scaled by 0.8
        // to 800 x 400. A 300 x 200 image is under the cap and is decoded at its own size.
        BitmapLoader.maxSize = 800;
        Bitmap large = BitmapLoader.loadBitmap(writeImage(2000, 1000, Bitmap.CompressFormat.PNG).getPath());
        assertEquals(800, large.getWidth());
        assertEquals(400, large.getHeight());
        Bitmap small = BitmapLoader.loadBitmap(writeImage(300, 200, Bitmap.CompressFormat.PNG).getPath());
        assertEquals(300, small.getWidth());
        assertEquals(200, small.getHeight());
    }

    // Job 5, hand crop: done with no outline is refused, reset clears an outline, a drawn square returns its cut-out PNG.
    @Test
    public void handCrop_refusesEmptyOutline_resetClears_drawnOutlineReturnsCutOut() throws Exception {
        // A square 400 x 400 photo, so the crop area built for it must be square too.
        Activity activity = start(HandCropImageActivity.class, "hand_crop_imagePath", writeImage(400, 400, Bitmap.CompressFormat.PNG));
        RelativeLayout relative = activity.findViewById(R.id.relative);
        CropView cropView = (CropView) relative.getChildAt(0);
        int side = relative.getLayoutParams().width;
        assertEquals(side, relative.getLayoutParams().height);

        // The toast text is matched exactly, so rewording it breaks this test.
        click(activity, R.id.ib_ok);
        assertEquals("Please draw Something", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The square spans the middle half of the crop view, from a quarter to three quarters of
        // its side.
        drawSquare(cropView, side / 4, side * 3 / 4);
        assertFalse(cropView.getCropPoints().isEmpty());
        click(activity, R.id.ib_reset);
        assertTrue(cropView.getCropPoints().isEmpty());

        drawSquare(cropView, side / 4, side * 3 / 4);
        click(activity, R.id.ib_ok);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The extra final_hand_crop holds the cut-out file's path.
        Bitmap cut = BitmapFactory.decodeFile(shadowOf(activity).getResultIntent().getStringExtra("final_hand_crop"));
        assertNotNull(cut);
        // About half the side: the square plus the outline's soft edge, nothing from the corners.
        assertTrue(cut.getWidth() > side / 2 && cut.getWidth() < side * 2 / 3);
        assertTrue(cut.getHeight() > side / 2 && cut.getHeight() < side * 2 / 3);
        // The centre lies inside the drawn outline, so it must be fully opaque.
        assertEquals(255, Color.alpha(cut.getPixel(cut.getWidth() / 2, cut.getHeight() / 2)));
    }

    // Job 5, hand crop: when the first image fails to load, a photo picked from the gallery can still be cut out.
    @Test
    public void handCrop_photoPickedAfterFailedLoadIsCroppable() throws Exception {
        // The path names a file in a folder that does not exist, so the first load fails and no
        // crop view is added.
        Activity activity = start(HandCropImageActivity.class, "hand_crop_imagePath",
                new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing/photo.png"));
        RelativeLayout relative = activity.findViewById(R.id.relative);
        assertEquals(0, relative.getChildCount());

        // The gallery button must start an activity for result. Its intent is answered with a file
        // uri to a freshly written photo.
        click(activity, R.id.ib_gallery);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        File photo = writeImage(400, 400, Bitmap.CompressFormat.PNG);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Idling lets the activity handle the result and add the new crop view before it is looked
        // up.
        ShadowLooper.idleMainLooper();

        CropView cropView = (CropView) relative.getChildAt(0);
        int side = relative.getLayoutParams().width;
        drawSquare(cropView, side / 4, side * 3 / 4);
        click(activity, R.id.ib_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    // Rule, crop fit: the crop area keeps the bitmap's ratio inside hand_layout, and rotate swaps it.
    @Test
    public void handCrop_fitsWideAndTallImagesAndRotateSwapsTheFit() throws Exception {
        // One wide (2:1) and one tall (1:2) image, each checked before and after a single rotate.
        for (int[] size : new int[][]{{800, 400}, {300, 600}}) {
            Activity activity = start(HandCropImageActivity.class, "hand_crop_imagePath", writeImage(size[0], size[1], Bitmap.CompressFormat.PNG));
            View container = activity.findViewById(R.id.hand_layout);
            View relative = activity.findViewById(R.id.relative);
            for (int turn = 0; turn < 2; turn++) {
                int w = relative.getLayoutParams().width;
                int h = relative.getLayoutParams().height;
                // After the first rotate the expected sides swap, so an 800 x 400 image should
                // give an area of ratio 2 first and 0.5 after.
                int imageW = turn == 0 ? size[0] : size[1];
                int imageH = turn == 0 ? size[1] : size[0];
                // The area must fit inside hand_layout and fill it on at least one side, so it is
                // as large as the ratio allows. The ratio may differ by 0.02 to allow for pixel
                // rounding.
                assertTrue(w <= container.getWidth() && h <= container.getHeight());
                assertTrue(w == container.getWidth() || h == container.getHeight());
                assertEquals((double) imageW / imageH, (double) w / h, 0.02);
                // The result of the second rotate is never checked.
                click(activity, R.id.ib_rotate);
            }
        }
    }
}
