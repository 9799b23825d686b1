/*
 * Robolectric tests drive the card editor MainActivity, opened with a shape in "value": 1 pairs
 * with horizontal backgrounds, file names and screens, and 2 with vertical ones. Editor buttons
 * act only after their animation, so press() idles a full second. Dialog controls are read from
 * the latest shown dialog, and stickers from the StickerView child of text_layout. Invitation
 * dates and times are mostly fed straight into dateSetListener and onTimeSet. Tests that measure
 * text widths or decode saved JPEGs run in native graphics mode, and save tests poll for the share
 * screen because it starts from background work.
 */
package quanero.apps.weddingcardmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import quanero.apps.weddingcardmaker.seekBar.ColorPickerSeekBar;
import quanero.apps.weddingcardmaker.seekBar.DiscreteSeekBar;
import quanero.apps.weddingcardmaker.stickers.Sticker;
import quanero.apps.weddingcardmaker.stickers.StickerView;
import quanero.apps.weddingcardmaker.stickers.TextSticker;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // The editor as ShapeImagesActivity opens it: "value" is the shape, "id" the background.
    private MainActivity start(int value) {
        // Value 1 selects the horizontal background and any other value the vertical one,
        // mirroring how the shape reaches the editor.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("value", value)
                .putExtra("id", value == 1 ? R.drawable.bg_horizontal_1 : R.drawable.bg_vertical_1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
        // The 500 ms idle runs delayed startup work before a test begins.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        return activity;
    }

    // Editor buttons act when their bounce animation ends.
    private static void press(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // A full second covers the animation, so the button's action has run when this returns.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static void click(View view) {
        view.performClick();
        // 300 ms lets short delayed handlers, such as dialog dismissals, run before the caller
        // asserts.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    private static <T extends View> T inDialog(int id) {
        // Only the most recent dialog is searched, so the wanted dialog must be the last one
        // shown.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static StickerView stickerView(Activity activity) {
        ViewGroup layer = activity.findViewById(R.id.text_layout);
        for (int i = 0; i < layer.getChildCount(); i++) {
            if (layer.getChildAt(i) instanceof StickerView)
                return (StickerView) layer.getChildAt(i);
        }
        // Reaching this means text_layout holds no StickerView at all.
        throw new AssertionError("no StickerView in text_layout");
    }

    /**
     * Image stickers are separate children of text_layout, unlike text stickers, which live inside
     * the StickerView.
     */
    private static int imageStickers(Activity activity) {
        ViewGroup layer = activity.findViewById(R.id.text_layout);
        int count = 0;
        for (int i = 0; i < layer.getChildCount(); i++) {
            if (layer.getChildAt(i) instanceof ImageSticker)
                count++;
        }
        return count;
    }

    private static void addText(Activity activity, String text) {
        // image_button_5 opens the free-text dialog, which is then filled and confirmed.
        press(activity, R.id.image_button_5);
        ((EditText) inDialog(R.id.edit_text_text_dialog)).setText(text);
        click(inDialog(R.id.done_text_dialog));
    }

    // Fills the name dialog opened by the invitation button and presses its OK.
    private static void fillInvite(MainActivity activity, String name1, String name2) {
        ((EditText) inDialog(R.id.edit_text_name1)).setText(name1);
        ((EditText) inDialog(R.id.edit_text_name2)).setText(name2);
        ((EditText) inDialog(R.id.edit_text_venue)).setText("Grand Hall");
        // Month is zero-based, so (2024, 0, 22) is 22 January 2024, shown as "Monday 22nd January
        // 2024". The view argument is null because only the date values are read.
        activity.dateSetListener.onDateSet(null, 2024, 0, 22);
        // 18:30 is shown as "06:30 PM".
        activity.onTimeSet(18, 30);
        click(inDialog(R.id.done_text_names_dialog));
    }

    // Opens the font list and taps the font at position.
    private static void pickFont(Activity activity, int position) {
        click(activity.findViewById(R.id.font_options_image_view));
        RecyclerView fonts = activity.findViewById(R.id.font_recycler_view);
        // Measuring and laying out the list creates its view holders, so the holder at position
        // can be found.
        fonts.measure(0, 0);
        fonts.layout(0, 0, 1000, 1000);
        click(fonts.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.font_touch));
    }

    private static int inviteStickers(Activity activity) {
        int count = 0;
        // Each sticker is cast to TextSticker, so an image sticker here would throw; lines are
        // counted when their category contains "Invite".
        for (Sticker sticker : stickerView(activity).getStickers()) {
            if (((TextSticker) sticker).getProperties().getCategory().contains("Invite"))
                count++;
        }
        return count;
    }

    // The share screen is started from background work (AsyncTask, the ad stand-in's thread), so
    // real time passes and the main looper is idled until an activity (not a permission prompt) starts.
    private static Intent awaitStarted(Activity activity) throws InterruptedException {
        // 250 rounds of 20 ms give background work up to about five seconds of real time.
        for (int i = 0; i < 250; i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            // A started intent with no component, such as a permission prompt, is skipped and
            // polling continues.
            if (next != null && next.getComponent() != null)
                return next;
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        throw new AssertionError("no activity started");
    }

    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static File writePng(String name) throws Exception {
        // A 60x40 red PNG written to the cache dir can be read without any storage permission.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and meta state is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    // Job 4, free text: added as a TextSticker, restyled by the colour and shadow bars, retyped.
    @Test
    public void freeTextIsAddedRestyledAndRetyped() {
        MainActivity activity = start(2);
        addText(activity, "Save the date");

        StickerView view = stickerView(activity);
        assertEquals(1, view.getStickersCount());
        TextSticker sticker = (TextSticker) view.getStickers().get(0);
        assertEquals("Save the date", sticker.getText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_options).getVisibility());

        ((ColorPickerSeekBar) activity.findViewById(R.id.text_color_seek_bar)).setProgress(256);
        assertEquals(Color.RED, sticker.getProperties().getTextColor());
        ((ColorPickerSeekBar) activity.findViewById(R.id.shadow_color_seek_bar)).setProgress(512);
        assertEquals(Color.YELLOW, sticker.getProperties().getShadowColor());
        ((DiscreteSeekBar) activity.findViewById(R.id.shadow_seek_bar)).setProgress(30);
        assertEquals(3.0f, sticker.getProperties().getShadowOffset(), 0.001f);
        pickFont(activity, 3);
        assertEquals(3, sticker.getProperties().getFontIndex());

        // The keyboard button reopens the text dialog filled with the selected sticker's text, and
        // confirming edits that sticker in place rather than adding one.
        click(activity.findViewById(R.id.keyboard));
        EditText edit = inDialog(R.id.edit_text_text_dialog);
        assertEquals("Save the date", edit.getText().toString());
        edit.setText("Join us");
        click(inDialog(R.id.done_text_dialog));
        assertEquals(1, view.getStickersCount());
        assertEquals("Join us", sticker.getText());
        // Both the drawn text and the stored properties take the new text.
        assertEquals("Join us", sticker.getProperties().getText());
    }

    // Job 4, invitation: fields are checked in order, then the six invitation lines are added.
    @Test
    public void invitationChecksFieldsInOrderThenAddsSixLines() {
        MainActivity activity = start(2);
        press(activity, R.id.image_button_4);
        View done = inDialog(R.id.done_text_names_dialog);

        // Fields are checked in the order first name, second name, venue, date, time; each failing
        // click shows a toast and leaves the dialog open.
        click(done);
        assertEquals("Please enter first name", ShadowToast.getTextOfLatestToast());
        ((EditText) inDialog(R.id.edit_text_name1)).setText("Anna");
        click(done);
        assertEquals("Please enter second name", ShadowToast.getTextOfLatestToast());
        ((EditText) inDialog(R.id.edit_text_name2)).setText("Ben");
        click(done);
        assertEquals("Please enter venue details", ShadowToast.getTextOfLatestToast());
        ((EditText) inDialog(R.id.edit_text_venue)).setText("Grand Hall");
        click(done);
        assertEquals("Please select date", ShadowToast.getTextOfLatestToast());
        activity.dateSetListener.onDateSet(null, 2024, 0, 22);
        click(done);
        assertEquals("Please select time", ShadowToast.getTextOfLatestToast());
        activity.onTimeSet(18, 30);
        click(done);

        StringBuilder texts = new StringBuilder();
        for (Sticker sticker : stickerView(activity).getStickers())
            texts.append(((TextSticker) sticker).getText()).append('|');
        // The six lines are added in order: name, "weds", name, venue, date, time; 18:30 appears
        // as 06:30 PM.
        assertEquals("Anna|weds|Ben|Grand Hall|Monday 22nd January 2024|06:30 PM|", texts.toString());
        assertEquals(6, inviteStickers(activity));
    }

    // Job 4, invitation: a second one asks first, then replaces the first set instead of adding.
    @Test
    public void secondInvitationAsksThenReplacesTheFirst() {
        MainActivity activity = start(2);
        press(activity, R.id.image_button_4);
        fillInvite(activity, "Anna", "Ben");
        assertEquals(6, inviteStickers(activity));

        // With an invitation already present, the button first shows a notice dialog, and nothing
        // is removed until its remove view is tapped.
        press(activity, R.id.image_button_4);
        Dialog note = ShadowDialog.getLatestDialog();
        assertNotNull(note.findViewById(R.id.remove_text_view));
        assertEquals(6, inviteStickers(activity));
        click(note.findViewById(R.id.remove_text_view));

        // The new set replaces the old, so the total stays at six and the first line is the new
        // first name.
        fillInvite(activity, "Cara", "Dan");
        assertEquals(6, inviteStickers(activity));
        assertEquals(6, stickerView(activity).getStickersCount());
        assertEquals("Cara", ((TextSticker) stickerView(activity).getStickers().get(0)).getText());
    }

    // Job 4: a font picked right after an invitation sizes the selected time line by its own text.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fontPickedAfterInvitationSizesTheTimeLine() {
        // A horizontal card; native graphics makes text widths depend on the real font metrics.
        MainActivity activity = start(1);
        press(activity, R.id.image_button_4);
        fillInvite(activity, "Sofia", "Lucas");
        pickFont(activity, 3);

        Sticker first = stickerView(activity).getStickers().get(0);
        // Index 5 is the time line, the last line added, and the font picked right afterwards
        // applies to it.
        TextSticker time = (TextSticker) stickerView(activity).getStickers().get(5);
        assertEquals(3, time.getProperties().getFontIndex());
        // The message shows both widths, so a failure reports the actual numbers.
        assertTrue(time.getWidth() + " <= " + first.getWidth(), time.getWidth() > first.getWidth());
    }

    // Job 4: a re-dated line is sized in its own font, not in the font picked last for another line.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w1000dp")
    public void reDatedLineIsSizedInItsOwnFont() {
        MainActivity activity = start(2);
        press(activity, R.id.image_button_4);
        fillInvite(activity, "Anna", "Ben");
        pickFont(activity, 3);
        click(activity.findViewById(R.id.color_options_image_view));
        StickerView view = stickerView(activity);
        // Index 4 is the date line; its width is recorded before it is re-dated.
        TextSticker date = (TextSticker) view.getStickers().get(4);
        int width = date.getWidth();

        doubleTap(view, date);
        // The same date as before gives the same text, so an unchanged width shows it was measured
        // in font 0, not in font 3 chosen for the time line.
        activity.dateSetListener.onDateSet(null, 2024, 0, 22);
        click(view);

        assertEquals(0, date.getProperties().getFontIndex());
        assertEquals(width, date.getWidth());
    }

    // Job 4: a double tap on the invitation's date or time re-dates or re-times it through its picker.
    @Test
    public void inviteDateAndTimeAreChangedByDoubleTap() {
        MainActivity activity = start(2);
        press(activity, R.id.image_button_4);
        fillInvite(activity, "Anna", "Ben");
        StickerView view = stickerView(activity);
        TextSticker date = (TextSticker) view.getStickers().get(4);
        TextSticker time = (TextSticker) view.getStickers().get(5);

        // A double tap on the date line opens a DatePickerDialog, whose result comes back through
        // dateSetListener.
        doubleTap(view, date);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        // Month 5 is June, so 3 June 2025 reads "Tuesday 03rd June 2025".
        activity.dateSetListener.onDateSet(null, 2025, 5, 3);
        click(view);
        assertEquals("Tuesday 03rd June 2025", date.getText());

        doubleTap(view, time);
        // Here the real TimePicker inside the "time" fragment is set and confirmed with its
        // positive button; 20:15 becomes "08:15 PM".
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("time");
        TimePicker timePicker = picker.getDialog().findViewById(R.id.time_picker);
        timePicker.setHour(20);
        timePicker.setMinute(15);
        click(((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("08:15 PM", time.getText());
    }

    private static void doubleTap(View view, Sticker sticker) {
        PointF center = sticker.getCenter();
        // Two down/up pairs at the sticker's centre with no time between them count as a double
        // tap; the idle afterwards lets the resulting dialog appear.
        for (int i = 0; i < 2; i++) {
            touch(view, MotionEvent.ACTION_DOWN, center.x, center.y);
            touch(view, MotionEvent.ACTION_UP, center.x, center.y);
        }
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    // Rule: the date's day suffix (st, nd, rd, th; 11th to 13th) in the name dialog.
    @Test
    public void dateTakesTheRightDaySuffix() {
        MainActivity activity = start(2);
        press(activity, R.id.image_button_4);
        TextView dateText = inDialog(R.id.select_date_text_view);
        // The first two characters give the day number, so "01st" is day 1; 11 to 13 take "th",
        // while 21 to 23 and 31 take st, nd and rd.
        String[] expected = {"01st", "02nd", "03rd", "04th", "11th", "12th", "13th", "21st", "22nd", "23rd", "31st"};
        for (String day : expected) {
            activity.dateSetListener.onDateSet(null, 2024, 0, Integer.parseInt(day.substring(0, 2)));
            assertTrue(dateText.getText().toString(), dateText.getText().toString().endsWith(" " + day + " January 2024"));
        }
        activity.dateSetListener.onDateSet(null, 2024, 0, 1);
        // The full text includes the weekday: 1 January 2024 is a Monday.
        assertEquals("Monday 01st January 2024", dateText.getText().toString());
    }

    // Rule: the picked time is shown on a 12-hour clock with AM/PM.
    @Test
    public void timeIsShownOnTwelveHourClock() {
        MainActivity activity = start(2);
        press(activity, R.id.image_button_4);
        TextView timeText = inDialog(R.id.select_time_text_view);
        // Hour 0 shows as 12 AM, hour 12 as 12 PM, and 13 as 01 PM, with the minutes zero-padded.
        int[][] times = {{0, 5}, {12, 30}, {13, 7}, {9, 0}};
        String[] expected = {"12:05 AM", "12:30 PM", "01:07 PM", "09:00 AM"};
        for (int i = 0; i < times.length; i++) {
            activity.onTimeSet(times[i][0], times[i][1]);
            assertEquals(expected[i], timeText.getText().toString());
        }
    }

    // Refusals: a text of spaces adds nothing; an empty card is not saved and asks for nothing.
    @Test
    public void editorRefusesBlankTextAndEmptyCard() {
        MainActivity activity = start(2);
        // Text made only of spaces is rejected with a toast and adds no sticker.
        addText(activity, "   ");
        assertEquals("Please enter some text", ShadowToast.getTextOfLatestToast());
        assertEquals(0, stickerView(activity).getStickersCount());

        press(activity, R.id.vertical_ib_ok_save);
        assertEquals("Please add something", ShadowToast.getTextOfLatestToast());
        // An empty card is refused before any permission request or share launch.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // Job 4, background: the button opens the shape's gallery and its result sets the card background.
    @Test
    public void backgroundButtonOpensGalleryAndResultChangesCard() {
        MainActivity activity = start(2);
        press(activity, R.id.image_button_2);
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShapeImagesActivity.class.getName(), gallery.getComponent().getClassName());
        // The gallery receives the card's shape under "key".
        assertEquals(2, gallery.getIntExtra("key", 0));

        // The returned id 3 indexes ShapeImageIds.verticalIds, because this card is vertical.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("id", 3));
        View card = activity.findViewById(R.id.content_relative_layout);
        assertEquals((int) ShapeImageIds.verticalIds[3], shadowOf(card.getBackground()).getCreatedFromResId());
    }

    // Job 4, sticker: a tap on a grid cell adds an ImageSticker to the card.
    @Test
    public void stickerFromGridIsAddedToCard() {
        MainActivity activity = start(2);
        press(activity, R.id.image_button_3);
        Dialog grid = ShadowDialog.getLatestDialog();
        RecyclerView recycler = grid.findViewById(R.id.grid_recycler);
        // Exact 1080x1920 measurement makes the grid create its children, so child 0 can be
        // tapped.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        click(recycler.getChildAt(0).findViewById(R.id.new_tag));
        assertEquals(1, imageStickers(activity));
        // Picking a sticker also closes the grid dialog.
        assertFalse(grid.isShowing());
    }

    // Job 4, photo: pick, then frame crop or hand crop (landscape twins on a landscape card);
    // each crop's result comes back as an ImageSticker.
    @Test
    public void photoIsPickedThenCroppedEitherWay() throws Exception {
        // Storage is granted first so the pick can start without a permission prompt.
        grantStorage();
        String png = writePng("photo.png").getAbsolutePath();
        // Shape 2 pairs with the portrait crop screens and shape 1 with the landscape ones, row by
        // row in crops.
        int[] shapes = {2, 1};
        Class<?>[][] crops = {{CropImageActivity.class, HandCropImageActivity.class},
                {CropImageActivityLandScape.class, HandCropImageActivityLandScape.class}};
        for (int s = 0; s < shapes.length; s++) {
            MainActivity activity = start(shapes[s]);
            press(activity, R.id.image_button_1);
            Intent pick = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(png))));
            // The 1100 ms idle lets the crop-choice dialog appear after the picked image returns.
            ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
            Dialog choice = ShadowDialog.getLatestDialog();
            assertTrue(choice.isShowing());

            // Both buttons are tapped on the same dialog, and each launch is checked to carry the
            // picked path.
            click(choice.findViewById(R.id.ib_crop));
            Intent crop = shadowOf(activity).getNextStartedActivity();
            assertEquals(crops[s][0].getName(), crop.getComponent().getClassName());
            assertEquals(png, crop.getStringExtra("crop_imagePath"));
            click(choice.findViewById(R.id.ib_hand_crop));
            Intent handCrop = shadowOf(activity).getNextStartedActivity();
            assertEquals(crops[s][1].getName(), handCrop.getComponent().getClassName());
            assertEquals(png, handCrop.getStringExtra("hand_crop_imagePath"));

            // Each crop result carries the final path in its own extra, and each one adds one
            // ImageSticker.
            shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("final", png));
            assertEquals(1, imageStickers(activity));
            shadowOf(activity).receiveResult(handCrop, Activity.RESULT_OK, new Intent().putExtra("final_hand_crop", png));
            assertEquals(2, imageStickers(activity));
        }
    }

    // Job 4, save: the card is written as a JPEG named after the shape and the share screen opens.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void saveWritesJpegAndOpensShareScreen() throws Exception {
        grantStorage();
        int[] shapes = {2, 1};
        // Shape 2 pairs with the vertical_ prefix and ShareActivity, and shape 1 with horizontal_
        // and LandScapeShareActivity.
        String[] prefixes = {"vertical_", "horizontal_"};
        Class<?>[] shares = {ShareActivity.class, LandScapeShareActivity.class};
        for (int s = 0; s < shapes.length; s++) {
            MainActivity activity = start(shapes[s]);
            addText(activity, "Our wedding");
            press(activity, R.id.vertical_ib_ok_save);
            Intent share = awaitStarted(activity);
            assertEquals(shares[s].getName(), share.getComponent().getClassName());

            File saved = new File(share.getStringExtra("share_path"));
            // Saved cards go into the same folder that the My Creations screen lists.
            assertEquals(new File(Environment.getExternalStorageDirectory(), "WEDDING CARD MAKER"), saved.getParentFile());
            assertTrue(saved.getName(), saved.getName().startsWith(prefixes[s]) && saved.getName().endsWith(".jpg"));
            // Decoding fills outMimeType, which confirms that the file is JPEG-encoded whatever
            // its name.
            BitmapFactory.Options options = new BitmapFactory.Options();
            assertNotNull(BitmapFactory.decodeFile(saved.getPath(), options));
            assertEquals("image/jpeg", options.outMimeType);
        }
    }

    // Save without storage: asks with request 33, and the grant resumes the save.
    @Test
    public void saveAsksForStorageAndResumesOnGrant() throws Exception {
        // Without a grant, saving requests permission with code 33 and writes nothing, so the
        // folder does not exist yet.
        MainActivity activity = start(2);
        addText(activity, "Our wedding");
        press(activity, R.id.vertical_ib_ok_save);
        assertEquals(33, shadowOf(activity).getLastRequestedPermission().requestCode);
        File folder = new File(Environment.getExternalStorageDirectory(), "WEDDING CARD MAKER");
        assertFalse(folder.exists());

        grantStorage();
        // The grant is set before this result is delivered, so the resumed save finds permission
        // and writes the card.
        activity.onRequestPermissionsResult(33, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent share = awaitStarted(activity);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        File saved = new File(share.getStringExtra("share_path"));
        assertEquals(folder, saved.getParentFile());
        assertTrue(saved.isFile());
    }

    // Job 4, sticker handling: a drag moves the selected sticker and its delete handle removes it.
    @Test
    public void stickerIsDraggedThenDeletedByTouch() {
        MainActivity activity = start(2);
        addText(activity, "Hello");
        StickerView view = stickerView(activity);
        Sticker sticker = view.getStickers().get(0);

        // A drag of 60 px down moves only the y of the centre; x must stay within half a pixel.
        float x = sticker.getCenter().x, y = sticker.getCenter().y;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x, y + 60);
        touch(view, MotionEvent.ACTION_UP, x, y + 60);
        assertEquals(x, sticker.getCenter().x, 0.5f);
        assertEquals(y + 60, sticker.getCenter().y, 0.5f);

        float[] corners = sticker.getCorners();
        // The tap lands on the corner point given by corners[0] and corners[1], where the delete
        // handle sits, and removes the sticker.
        touch(view, MotionEvent.ACTION_DOWN, corners[0], corners[1]);
        touch(view, MotionEvent.ACTION_UP, corners[0], corners[1]);
        assertEquals(0, view.getStickersCount());
    }
}
