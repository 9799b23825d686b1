/*
 * Drives a card editor: a background drawable fills contentLayout, text stickers live in one
 * StickerView, and image stickers are added as separate children of textLayer above it. Each
 * bottom button stores a code in pendingAction and starts the shared bounce animation, and the
 * animation's end handler reads that code to open the image picker, background chooser, sticker
 * grid, invite dialog or text dialog, or to start saving. Typed text is first set into an
 * off-screen preview TextView and measured after a 100 ms delay; addPreviewText then builds a
 * TextSticker from that size or resizes the selected one. StickerView callbacks set
 * selectedSticker and selectedProps, which the color, shadow and font controls read, and
 * editingInvite decides whether dialog, date and time results edit that sticker or fill the invite
 * form. Saving draws contentLayout into a bitmap on the UI thread, writes it as a JPEG in an
 * AsyncTask and opens a share screen.
 */
package quanero.apps.weddingcardmaker;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import quanero.apps.weddingcardmaker.creations.TimePickerDialogFragment;
import quanero.apps.weddingcardmaker.ads.ActionGate;
import quanero.apps.weddingcardmaker.permissions.StoragePermissionHelper;
import quanero.apps.weddingcardmaker.seekBar.ColorPickerSeekBar;
import quanero.apps.weddingcardmaker.seekBar.DiscreteSeekBar;
import quanero.apps.weddingcardmaker.stickers.Sticker;
import quanero.apps.weddingcardmaker.stickers.StickerView;
import quanero.apps.weddingcardmaker.stickers.TextSticker;
import quanero.apps.weddingcardmaker.utils.BitmapLoader;
import quanero.apps.weddingcardmaker.utils.FilePathResolver;

public class MainActivity extends AppCompatActivity implements EditTextNames.BackKeyListener, TimePickerDialogFragment.OnTimeSetListener {
    private LinearLayout bottomLayout;
    /**
     * orientation comes from the "value" extra in onCreate: 1 is landscape, 2 portrait, and any
     * other value square. saveAction tells the permission callback whether to pick an image (1) or
     * save (2). pendingAction holds the button code from 50 to 55 that the bounce animation's end
     * handler acts on. shareType is 3, 2 or 1 by orientation and is handed on after a save.
     */
    private int orientation, saveAction, pendingAction, shareType;
    /**
     * Prefix of saved file names: "horizontal", "vertical" or "square", chosen with orientation in
     * onCreate.
     */
    private String orientationName;
    private AppCompatImageView keyboardButton;
    private RelativeLayout contentLayout;
    /**
     * Background drawable ids for the current orientation; the background chooser returns an "id"
     * extra that indexes into this array.
     */
    private Integer[] shapeImages;
    private Animation bounceAnimation;
    /**
     * Index into fontFiles that new text stickers take and that the font list marks as chosen; it
     * is reloaded from selectedProps whenever the font panel is shown or refreshed.
     */
    private int selectedFontIndex;
    /**
     * Holds stickerView as its first child, then each ImageSticker added later; the save check
     * subtracts 1 from its child count to leave out stickerView.
     */
    private RelativeLayout textLayer;
    private LinearLayout optionsLayout;
    private CardView decorateCard;
    private LinearLayout colorLayout, fontLayout;
    private RelativeLayout sizeLayout;
    /**
     * nameDialog and textDialog are built once in onCreate and reused; gridDialog and cropDialog
     * are rebuilt each time they are needed.
     */
    private Dialog nameDialog, textDialog,gridDialog, cropDialog;
    private FontAdapter fontAdapter;
    /**
     * Drawable ids listed in the sticker grid; cleared and refilled from ShapeImageIds.stickerIds
     * each time the grid opens, so repeated opens do not add duplicates.
     */
    private ArrayList<Integer> stickerIds;
    private DiscreteSeekBar shadowSizeBar;
    /**
     * Last chosen colors and color-bar progress values. New text stickers take textAlpha,
     * shadowAlpha, textColor and shadowColor from here, and the color bar listeners overwrite them
     * together with the selected sticker's properties.
     */
    private int textAlpha = 1791, shadowAlpha = 1791, textColor = Color.WHITE, shadowColor = Color.WHITE;
    /**
     * Shadow dx and dy for the preview text; the shadow size bar sets it to its value divided by
     * 10, so a bar value of 15 gives 1.5.
     */
    private float shadowOffset = 0.9f;
    private RelativeLayout nameDialogRoot, textDialogRoot;
    private EditTextNames name1Edit, name2Edit, venueEdit, textDialogEditText;
    private ColorPickerSeekBar textColorBar, shadowColorBar;
    private StickerView stickerView;
    /**
     * The six preview views are used for measuring text before a sticker is sized; dateText and
     * timeText are labels inside the name dialog that show the chosen date and time and also
     * supply the text of the date and time stickers.
     */
    private TextView name1Preview, wedsPreview, name2Preview, venuePreview, datePreview, timePreview, dateText, timeText;
    private String[] fontFiles = {"AlexBrush-Regular.ttf", "actionj.ttf",
            "barbatrick.ttf", "BRICK.TTF", "BroadcastTitling.ttf",
            "Casper.ttf", "chant.ttf", "CHLORINR.TTF",
            "ChopinScript.ttf", "DancingScript-Bold.otf", "earwig factory rg.ttf",
            "Eutemia.ttf", "glazkrak.ttf", "giant tigers.ttf",
            "HOMOARAK.TTF", "GreatVibes-Regular.ttf", "If.ttf",
            "induction.ttf", "James Almacen.ttf", "LittleLordFontleroyNF.ttf"};
    /**
     * Text stickers whose category contains "Invite", gathered when the invite button is pressed
     * and removed from stickerView once the name dialog is confirmed.
     */
    private List<Sticker> inviteStickers = new ArrayList<>();
    /**
     * editingInvite true sends text-dialog, date and time results to selectedSticker instead of
     * the name dialog form; keyboardButton and the sticker text-edit callbacks set it. textChanged
     * records whether the text dialog differs from the sticker's current text. dateSelected and
     * timeSelected must both be true before the name dialog accepts OK.
     */
    private boolean editingInvite, textChanged, dateSelected = false, timeSelected = false;
    /**
     * The text sticker last reported by a StickerView callback; selectedProps is its
     * TextProperties. The seek bars, font list and edit flows write through both, so each needs a
     * selection before those controls are used.
     */
    private TextSticker selectedSticker;
    private ImageButton okButton;
    private TextProperties selectedProps;
    private ImageView photoButton, backgroundButton, stickerButton, inviteButton, textButton;
    /**
     * Holds the chosen date; every date picker opens on its current year, month and day, so a
     * second pick starts from the first.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * The ImageSticker currently in edit mode; setActiveImageSticker and the image sticker's
     * onSelected take the previous one out of edit first so only one is in edit at a time.
     */
    private ImageSticker activeSticker;
    /**
     * Request code for the system image picker; in onActivityResult, 2 and 4 are the results of
     * the two crop screens and 54 the result of the background chooser.
     */
    private static int REQUEST_PICK_IMAGE = 1;

    /**
     * Renders the text into a preview view first so its measured size can size the sticker. With
     * newSticker true a new TextSticker is built and placed at position/row with the given size;
     * with false the selected sticker takes the new text and size.
     */
    private void addPreviewText(boolean newSticker, TextView preview, String previewText, String category, String position, float size, int row) {
        try {
            // The preview takes size 60 and the current shadow so its measured size matches a
            // sticker whose properties use text size 60.
            preview.setText(previewText);
            preview.setTextSize(60);
            preview.setShadowLayer(1.5f, shadowOffset, shadowOffset, shadowColor);
            // fontFiles entries are file names under the "fonts/" assets folder; a new sticker takes
            // selectedFontIndex, an edited one is measured in its own font.
            preview.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + fontFiles[newSticker ? selectedFontIndex : selectedProps.getFontIndex()]));
            // give the preview time to be measured before sizing the sticker
            new Handler().postDelayed(() -> {
                try {
                    // New sticker path: a fresh TextProperties is filled from the current global
                    // color, alpha and shadow values and from the preview's measured size and
                    // shadow, then handed to addTextSticker with the position, size and row
                    // arguments.
                    if (newSticker) {
                        TextProperties properties = new TextProperties();
                        //Text
                        properties.setText(previewText);
                        properties.setCategory(category);
                        //Text properties
                        properties.setTextSize(60);
                        properties.setTextAlpha(textAlpha);
                        //Shadow properties
                        properties.setShadowAlpha(shadowAlpha);
                        properties.setShadowOffset(shadowOffset);
                        //Sticker
                        properties.setWidth(preview.getMeasuredWidth() + (getResources().getDisplayMetrics().widthPixels / 20));
                        properties.setHeight(preview.getMeasuredHeight());
                        properties.setShadowColor(shadowColor);
                        properties.setShadowRadius(preview.getShadowRadius());
                        properties.setShadowDx(preview.getShadowDx());
                        properties.setShadowDy(preview.getShadowDy());
                        //Font
                        properties.setFontIndex(selectedFontIndex);
                        //Color
                        properties.setTextColor(textColor);
                        //Transparency
                        properties.setAlpha(preview.getAlpha());
                        // The TextSticker is created with the measured size and size 60;
                        // addTextSticker then applies the remaining properties and places it.
                        TextSticker textSticker = new TextSticker(getApplicationContext(), properties.getWidth(), properties.getHeight(), properties.getTextSize());
                        addTextSticker(textSticker, properties, position, size, row);
                        stickerView.setLocked(false);
                    } else {
                        // Edit path: the sticker is selected again because the keyboard button
                        // deselects everything before opening the text dialog. Text, shadow and
                        // size are written to both selectedProps and the sticker so later reads of
                        // the properties match what is drawn; category, position, size and row are
                        // not used here.
                        stickerView.selectSticker(selectedSticker);
                        selectedProps.setShadowRadius(preview.getShadowRadius());
                        selectedProps.setShadowDx(preview.getShadowDx());
                        selectedProps.setShadowDy(preview.getShadowDy());
                        selectedProps.setText(previewText);
                        selectedProps.setWidth(preview.getMeasuredWidth() + (getResources().getDisplayMetrics().widthPixels / 20));
                        selectedProps.setHeight(preview.getMeasuredHeight());
                        selectedSticker.setText(previewText);
                        selectedSticker.setSize(preview.getMeasuredWidth() + (getResources().getDisplayMetrics().widthPixels / 20), preview.getMeasuredHeight());
                        // update lets the sticker take in its new text and size before the view is
                        // redrawn.
                        selectedSticker.update();
                        stickerView.invalidate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the picked day in calendar and formats it. Both the name dialog's date card and the
     * date-sticker edit path use this listener; editingInvite inside updateDateText decides which
     * one receives the result.
     */
    final DatePickerDialog.OnDateSetListener dateSetListener = (view, year, monthOfYear, dayOfMonth) -> {
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DATE, dayOfMonth);
        updateDateText();
    };

    /**
     * Takes the previous image sticker out of edit mode before marking the new one, so one image
     * sticker at most shows edit handles.
     */
    private void setActiveImageSticker(ImageSticker imageSticker) {
        deselectImageSticker();
        activeSticker = imageSticker;
        activeSticker.setInEdit(true);
    }

    /**
     * Formats calendar in US English as weekday name, two-digit day with an English ordinal
     * suffix, then month name and year, and sends the result to the selected date sticker or to
     * the name dialog label.
     */
    private void updateDateText() {
        try {
            SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEEE", Locale.US);
            String suffix = null;
            SimpleDateFormat dayFormat = new SimpleDateFormat("dd", Locale.US);
            // Only the days listed get "st", "nd" or "rd"; 11, 12 and 13 fall to the default and
            // get "th", and so do 04 to 20 and 24 to 30, while 22 gets "nd".
            switch (dayFormat.format(calendar.getTime())) {
                case "01":
                case "21":
                case "31":
                    suffix = "st";
                    break;
                case "02":
                case "22":
                    suffix = "nd";
                    break;
                case "03":
                case "23":
                    suffix = "rd";
                    break;
                default:
                    suffix = "th";
                    break;
            }
            SimpleDateFormat monthYearFormat = new SimpleDateFormat("MMMM yyyy", Locale.US);
            String newDateStr = weekdayFormat.format(calendar.getTime()) + " ";
            newDateStr += dayFormat.format(calendar.getTime()) + suffix + " ";
            newDateStr += monthYearFormat.format(calendar.getTime());
            // When a date sticker is being edited the new text replaces it through addPreviewText
            // in edit mode, where the size argument is ignored. Otherwise the label in the name
            // dialog shows the date and dateSelected lets the OK button pass its date check.
            if (editingInvite) {
                if (orientation != 1) {
                    addPreviewText(false, name1Preview, newDateStr, "Invite Date", "No Need", 5, 0);
                } else {
                    addPreviewText(false, name1Preview, newDateStr, "Invite Date", "No Need", 10, 0);
                }
            } else {
                dateText.setText(newDateStr);
                dateSelected = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Acts only while the text options bar is hidden. In portrait and square layouts the bottom
     * bar is hidden to make room; landscape keeps both bars visible.
     */
    private void showTextOptions() {
        if (optionsLayout != null && optionsLayout.getVisibility() != View.VISIBLE) {
            if (orientation != 1) {
                bottomLayout.setVisibility(View.GONE);
            }
            showOptions();
        }
    }

    /**
     * Copies selectedProps into whichever panel is visible and leaves hidden panels alone. The
     * font list takes the sticker's font index, and the shadow bar takes the offset times 10, the
     * inverse of its listener, so an offset of 0.5 shows as 5.
     */
    private void refreshSeekBars() {
        if (fontLayout.getVisibility() == View.VISIBLE) {
            if (fontAdapter != null) {
                selectedFontIndex = selectedProps.getFontIndex();
                fontAdapter.notifyDataSetChanged();
            }
        }
        if (colorLayout.getVisibility() == View.VISIBLE) {
            textColorBar.setProgress(selectedProps.getTextAlpha());
            shadowColorBar.setProgress(selectedProps.getShadowAlpha());
        }
        if (sizeLayout.getVisibility() == View.VISIBLE) {
            shadowSizeBar.setProgress((int) (selectedProps.getShadowOffset() * 10));
        }
    }

    /**
     * Opens the decorate card with only the color panel and moves both color bars to the selected
     * sticker's stored progress values.
     */
    private void showColorOptions() {
        try {
            decorateCard.setVisibility(View.VISIBLE);
            colorLayout.setVisibility(View.VISIBLE);
            sizeLayout.setVisibility(View.GONE);
            fontLayout.setVisibility(View.GONE);
            textColorBar.setProgress(selectedProps.getTextAlpha());
            shadowColorBar.setProgress(selectedProps.getShadowAlpha());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new FontAdapter on each call, with two grid columns in portrait and square layouts
     * and four in landscape, then shows only the font panel with the selected sticker's font
     * marked.
     */
    private void showFontOptions() {
        try {
            RecyclerView mRecyclerView = findViewById(R.id.font_recycler_view);
            LinearLayoutManager linearLayoutManager = null;
            if (orientation != 1) {
                linearLayoutManager = new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false);
            } else {
                linearLayoutManager = new GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false);
            }
            mRecyclerView.setLayoutManager(linearLayoutManager);
            fontAdapter = new FontAdapter(this);
            mRecyclerView.setAdapter(fontAdapter);
            decorateCard.setVisibility(View.VISIBLE);
            colorLayout.setVisibility(View.GONE);
            sizeLayout.setVisibility(View.GONE);
            fontLayout.setVisibility(View.VISIBLE);
            if (fontAdapter != null) {
                selectedFontIndex = selectedProps.getFontIndex();
                fontAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles the soft keyboard with SHOW_FORCED; callers run it right after showing a dialog and
     * focusing its first field.
     */
    private void showKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null)
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Opens the decorate card with only the size panel and moves the shadow bar to the selected
     * sticker's offset times 10.
     */
    private void showSizeOptions() {
        try {
            decorateCard.setVisibility(View.VISIBLE);
            colorLayout.setVisibility(View.GONE);
            sizeLayout.setVisibility(View.VISIBLE);
            fontLayout.setVisibility(View.GONE);
            shadowSizeBar.setProgress((int) (selectedProps.getShadowOffset() * 10));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets invite-form state so edit mode, date and time start over, deselects all text
     * stickers, and if the name dialog is not already up shows it with cleared fields, the first
     * name focused and the keyboard opened.
     */
    private void showNameDialog() {
        try {
            editingInvite = false;
            textChanged = false;
            dateSelected = false;
            timeSelected = false;
            if (stickerView != null) {
                stickerView.setLocked(false);
                stickerView.deselectAll();
            }
            if (nameDialog != null && !nameDialog.isShowing()) {
                nameDialog.show();
                name1Edit.requestFocus();
                name1Edit.setCursorVisible(true);
                // The root is made unfocusable while typing; clearEditFocus and onBackKey make it
                // focusable again before clearing a field, so focus has a view to move to.
                nameDialogRoot.setFocusable(false);
                nameDialogRoot.setFocusableInTouchMode(false);
                name1Edit.getText().clear();
                name2Edit.getText().clear();
                venueEdit.getText().clear();
                dateText.setText(getString(R.string.select_date));
                timeText.setText(getString(R.string.select_time));
                showKeyboard();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies each stored property to the sticker (text, shadow, color and font from fontFiles),
     * sets the StickerView operation listener, then adds the sticker with the given size, the
     * activity's orientation, position and row. The listener is set again on each call with the
     * same handlers.
     */
    private void addTextSticker(TextSticker sticker, TextProperties props, String position,
                                float size, int row) {
        try {
            sticker.applyProperties(props);
            sticker.setText(props.getText());
            sticker.setShadow(props.getShadowColor(), props.getShadowRadius(), props.getShadowDx(), props.getShadowDy());
            sticker.setTextColor(props.getTextColor());
            sticker.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + fontFiles[props.getFontIndex()]));
            stickerView.setConstrained(true);
            // This sets alpha on the whole StickerView, not only on this sticker, so the value
            // from the last added sticker applies to all of them.
            stickerView.setAlpha(props.getAlpha());
            sticker.update();
            stickerView.setOnStickerOperationListener(new StickerView.OnStickerOperationListener() {
                @Override
                public void onStickerDown(Sticker sticker) {

                }

                @Override
                public void onStickerSelected(Sticker sticker) {
                    if (activeSticker != null)
                        activeSticker.setInEdit(false);
                    selectedSticker = (TextSticker) sticker;
                    selectedProps = selectedSticker.getProperties();
                }

                @Override
                public void onStickerReleased(Sticker sticker) {

                }

                @Override
                public void onStickerMoved(Sticker sticker) {
                    if (activeSticker != null)
                        activeSticker.setInEdit(false);
                    selectedSticker = (TextSticker) sticker;
                    selectedProps = selectedSticker.getProperties();
                    refreshSeekBars();
                }

                @Override
                public void onStickerEdited(Sticker sticker) {
                    if (activeSticker != null)
                        activeSticker.setInEdit(false);
                    showTextOptions();
                    selectedSticker = (TextSticker) sticker;
                    selectedProps = selectedSticker.getProperties();
                    name1Preview.setText(selectedProps.getText());
                    refreshSeekBars();
                }

                @Override
                public void onStickerFlipped(Sticker sticker) {

                }

                @Override
                public void onStickerTextEditRequested() {
                    if (selectedProps.getCategory().equalsIgnoreCase("Normal Text") ||
                            selectedProps.getCategory().equalsIgnoreCase("Invite Text")) {
                        keyboardButton.performClick();
                    } else if (selectedProps.getCategory().equalsIgnoreCase("Invite Date")) {
                        editingInvite = true;
                        new DatePickerDialog(MainActivity.this, dateSetListener, calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DATE)).show();
                    } else if (selectedProps.getCategory().equalsIgnoreCase("Invite Time")) {
                        editingInvite = true;
                        DialogFragment mCurrentDialog = TimePickerDialogFragment.newInstance();
                        mCurrentDialog.show(getSupportFragmentManager(), "time");
                    }
                }

                @Override
                public void onStickerTextEdit(Sticker sticker) {
                    if (selectedProps.getCategory().equalsIgnoreCase("Normal Text") ||
                            selectedProps.getCategory().equalsIgnoreCase("Invite Text")) {
                        keyboardButton.performClick();
                    } else if (selectedProps.getCategory().equalsIgnoreCase("Invite Date")) {
                        editingInvite = true;
                        new DatePickerDialog(MainActivity.this, dateSetListener, calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DATE)).show();
                    } else if (selectedProps.getCategory().equalsIgnoreCase("Invite Time")) {
                        editingInvite = true;
                        DialogFragment mCurrentDialog = TimePickerDialogFragment.newInstance();
                        mCurrentDialog.show(getSupportFragmentManager(), "time");
                    }
                }

                @Override
                public void onStickerDismissed(Sticker sticker) {
                    showBottomBar();
                }
            });
            // The size argument is 5 in portrait and square and 10 in landscape at every call site
            // in this class; position and row decide where StickerView puts the sticker.
            stickerView.addSticker(size, sticker, orientation, position, row);
            stickerView.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showOptions() {
        optionsLayout.setVisibility(View.VISIBLE);
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard of the window in front; a toggle would open it when already hidden.
        Window front = nameDialog != null && nameDialog.isShowing() ? nameDialog.getWindow()
                : textDialog != null && textDialog.isShowing() ? textDialog.getWindow() : getWindow();
        // The window chosen above is the name dialog, then the text dialog, then the activity,
        // whichever is showing first in that order.
        if (inputMethodManager != null)
            inputMethodManager.hideSoftInputFromWindow(front.getDecorView().getWindowToken(), 0);
    }

    /**
     * fromDoneButton true leaves the text options bar open with the decorate card closed, so a new
     * or changed sticker can be styled at once; false, used after an unchanged edit, returns to
     * the bottom bar.
     */
    private void closeDialogs(boolean fromDoneButton) {
        try {
            if (nameDialog != null && nameDialog.isShowing())
                nameDialog.dismiss();
            if (textDialog != null && textDialog.isShowing())
                textDialog.dismiss();
            hideKeyboard();
            if (fromDoneButton) {
                if (orientation != 1)
                    bottomLayout.setVisibility(View.GONE);
                optionsLayout.setVisibility(View.VISIBLE);
                decorateCard.setVisibility(View.GONE);
            } else {
                showBottomBar();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides both the decorate card and the options bar; callers that need the bottom bar back show
     * it themselves.
     */
    private void hideOptions() {
        decorateCard.setVisibility(View.GONE);
        optionsLayout.setVisibility(View.GONE);
    }

    /**
     * Builds a full-screen transparent dialog on each call with a three-column grid of sticker
     * drawables; tapping one adds it as an image sticker and closes the dialog.
     */
    private void showStickerDialog() {
        try {
            gridDialog = new Dialog(this);
            gridDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View dialogView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.sticker_layout, null);
            gridDialog.setContentView(dialogView);
            Objects.requireNonNull(gridDialog.getWindow()).getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
            gridDialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
            gridDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
            gridDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            RecyclerView gridRecycler = gridDialog.findViewById(R.id.grid_recycler);
            StickerAdapter stickerAdapter = new StickerAdapter();
            gridRecycler.setAdapter(stickerAdapter);
            // The zoomin animation plays on the grid as the dialog opens.
            Animation showDialogAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoomin);
            gridRecycler.startAnimation(showDialogAnimation);

            // The adapter reads stickerIds when the grid lays out, so filling the list after
            // attaching the adapter still shows every entry.
            stickerIds.clear();
            for (int stickerCounter = 0; stickerCounter < ShapeImageIds.stickerIds.length;
                 stickerCounter++) {
                stickerIds.add(ShapeImageIds.stickerIds[stickerCounter]);
            }
            gridRecycler.setHasFixedSize(true);

            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
            gridRecycler.setLayoutManager(gridLayoutManager);
            gridRecycler.setAdapter(stickerAdapter);
            gridRecycler.scrollToPosition(0);
            gridDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only while the options bar is visible: hides it and the decorate card and shows the
     * bottom buttons again.
     */
    private void showBottomBar() {
        try {
            if (optionsLayout != null && optionsLayout.getVisibility() == View.VISIBLE) {
                hideOptions();
                bottomLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Built once from onCreate and reused. The text button (code 54) opens it empty for new text
     * with editingInvite false; keyboardButton opens it prefilled with the selected sticker's text
     * and editingInvite true.
     */
    private void createTextDialog() {
        try {
            textDialog = new Dialog(this);
            textDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View dialogView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.text_dialog, null);
            textDialog.setContentView(dialogView);
            Objects.requireNonNull(textDialog.getWindow()).getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
            textDialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
            textDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
            textDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            ImageView closeDialog = dialogView.findViewById(R.id.close_text_dialog);
            ImageView okDialog = dialogView.findViewById(R.id.done_text_dialog);
            textDialogRoot = dialogView.findViewById(R.id.text_dialog_root_layout);
            textDialogEditText = dialogView.findViewById(R.id.edit_text_text_dialog);
            textDialogEditText.setBackKeyListener(this);
            // The keyboard's Done action clicks the OK button so both paths go through the same
            // empty-text check; returning false lets the default Done handling run too.
            textDialogEditText.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    okDialog.performClick();
                }
                return false;
            });
            textDialogEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        if (editingInvite)
                            textChanged = !selectedProps.getText().equals(Objects.requireNonNull(textDialogEditText.getText()).toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            closeDialog.setOnClickListener(v -> {
                try {
                    if (textDialog != null && textDialog.isShowing())
                        textDialog.dismiss();
                    hideKeyboard();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // Text that is empty after trimming is rejected with a toast. In edit mode the sticker
            // is rewritten only when the text changed; otherwise a new "Normal Text" sticker is
            // placed at "Center".
            okDialog.setOnClickListener(v -> {
                try {
                    if (Objects.requireNonNull(textDialogEditText.getText()).toString().trim().length() == 0) {
                        Toast.makeText(getApplicationContext(), "Please enter some text", Toast.LENGTH_SHORT).show();
                    } else {
                        if (editingInvite) {
                            if (textChanged) {
                                if (orientation != 1) {
                                    addPreviewText(false, name1Preview, textDialogEditText.getText().toString(), selectedProps.getCategory(), "No Need", 5, 0);
                                } else {
                                    addPreviewText(false, name1Preview, textDialogEditText.getText().toString(), selectedProps.getCategory(), "No Need", 10, 0);
                                }
                                closeDialogs(true);
                            } else {
                                closeDialogs(false);
                            }
                        } else {
                            // New text: size 5 in portrait and square, 10 in landscape, row 0.
                            if (orientation != 1) {
                                addPreviewText(true, name1Preview, textDialogEditText.getText().toString(), "Normal Text", "Center", 5, 0);
                            } else {
                                addPreviewText(true, name1Preview, textDialogEditText.getText().toString(), "Normal Text", "Center", 10, 0);
                            }
                            closeDialogs(true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Built once from onCreate: finds the form views, connects back-key, focus, date and time
     * handlers, and wires OK to replace the invite stickers with six new ones.
     */
    private void createNameDialog() {
        try {
            nameDialog = new Dialog(this);
            nameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View dialogView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.text_names_dialog, null);
            nameDialog.setContentView(dialogView);
            Objects.requireNonNull(nameDialog.getWindow()).getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
            nameDialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
            nameDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
            nameDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            nameDialogRoot = dialogView.findViewById(R.id.text_names_dialog_root_layout);
            ImageView closeDialog = dialogView.findViewById(R.id.close_text_names_dialog);
            ImageView okDialog = dialogView.findViewById(R.id.done_text_names_dialog);

            CardView date_card = dialogView.findViewById(R.id.select_date_card_view);
            CardView time_card = dialogView.findViewById(R.id.select_time_card_view);
            dateText = dialogView.findViewById(R.id.select_date_text_view);
            timeText = dialogView.findViewById(R.id.select_time_text_view);
            // A marquee only scrolls while the view is selected and single-line, so a long date or
            // time scrolls inside its label.
            dateText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            dateText.setSelected(true);
            dateText.setSingleLine(true);
            timeText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            timeText.setSelected(true);
            timeText.setSingleLine(true);
            name1Edit = dialogView.findViewById(R.id.edit_text_name1);
            name2Edit = dialogView.findViewById(R.id.edit_text_name2);
            venueEdit = dialogView.findViewById(R.id.edit_text_venue);
            name1Edit.setBackKeyListener(this);
            name2Edit.setBackKeyListener(this);
            venueEdit.setBackKeyListener(this);
            // Focus brings the cursor back after clearEditFocus or onBackKey hid it.
            name1Edit.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    if (name1Edit != null) {
                        name1Edit.setCursorVisible(true);
                    }
                }
            });
            name1Edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            name2Edit.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    if (name2Edit != null) {
                        name2Edit.setCursorVisible(true);
                    }
                }
            });
            name2Edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            venueEdit.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    if (venueEdit != null) {
                        venueEdit.setCursorVisible(true);
                    }
                }
            });
            venueEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // Closing dismisses the dialog without touching stickers; field contents are cleared
            // the next time showNameDialog opens it.
            closeDialog.setOnClickListener(v -> {
                try {
                    if (nameDialog != null && nameDialog.isShowing())
                        nameDialog.dismiss();
                    hideKeyboard();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            // Checks run in this order: first name, second name, venue, date, time; the first one
            // missing shows a toast and nothing is added.
            okDialog.setOnClickListener(v -> {
                try {
                    if (Objects.requireNonNull(name1Edit.getText()).toString().trim().length() == 0) {
                        Toast.makeText(getApplicationContext(), "Please enter first name", Toast.LENGTH_SHORT).show();
                    } else if (Objects.requireNonNull(name2Edit.getText()).toString().trim().length() == 0) {
                        Toast.makeText(getApplicationContext(), "Please enter second name", Toast.LENGTH_SHORT).show();
                    } else if (Objects.requireNonNull(venueEdit.getText()).toString().trim().length() == 0) {
                        Toast.makeText(getApplicationContext(), "Please enter venue details", Toast.LENGTH_SHORT).show();
                    } else if (!dateSelected) {
                        Toast.makeText(getApplicationContext(), "Please select date", Toast.LENGTH_SHORT).show();
                    } else if (!timeSelected) {
                        Toast.makeText(getApplicationContext(), "Please select time", Toast.LENGTH_SHORT).show();
                    } else {
                        // Invite stickers gathered when the invite button was pressed are removed
                        // first, so confirming replaces the previous invitation instead of adding
                        // a second one.
                        if (inviteStickers.size() > 0) {
                            for (Sticker sticker : inviteStickers) {
                                stickerView.removeSticker(sticker, false);
                            }
                        }
                        if (orientation != 1) {
                            // row values 1 to 6 give each invite line its own slot in
                            // stickerView; "weds" is a fixed line between the two names.
                            addPreviewText(true, name1Preview, name1Edit.getText().toString(), "Invite Text", "Top", 5, 1);
                            addPreviewText(true, wedsPreview, "weds", "Invite Text", "Top", 5, 2);
                            addPreviewText(true, name2Preview, name2Edit.getText().toString(), "Invite Text", "Top", 5, 3);
                            addPreviewText(true, venuePreview, venueEdit.getText().toString(), "Invite Text", "Center", 5, 4);
                            // The date and time stickers take their text from the dialog labels,
                            // which updateDateText and onTimeSet filled.
                            addPreviewText(true, datePreview, dateText.getText().toString(), "Invite Date", "Top", 5, 5);
                            addPreviewText(true, timePreview, timeText.getText().toString(), "Invite Time", "Top", 5, 6);
                        } else {
                            addPreviewText(true, name1Preview, name1Edit.getText().toString(), "Invite Text", "Top", 10, 1);
                            addPreviewText(true, wedsPreview, "weds", "Invite Text", "Top", 10, 2);
                            addPreviewText(true, name2Preview, name2Edit.getText().toString(), "Invite Text", "Top", 10, 3);
                            addPreviewText(true, venuePreview, venueEdit.getText().toString(), "Invite Text", "Center", 10, 4);
                            addPreviewText(true, datePreview, dateText.getText().toString(), "Invite Date", "Top", 10, 5);
                            addPreviewText(true, timePreview, timeText.getText().toString(), "Invite Time", "Top", 10, 6);
                        }
                        closeDialogs(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            // Field focus is cleared and the keyboard hidden before the picker opens; the picker
            // starts from calendar's current day.
            date_card.setOnClickListener(v -> {
                try {
                    clearEditFocus();
                    new DatePickerDialog(MainActivity.this, dateSetListener, calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DATE)).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            // The fragment reports back through onTimeSet; editingInvite is still false here, so
            // the result goes to the dialog label.
            time_card.setOnClickListener(v -> {
                try {
                    DialogFragment mCurrentDialog = TimePickerDialogFragment.newInstance();
                    clearEditFocus();
                    mCurrentDialog.show(getSupportFragmentManager(), "time");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves activeSticker set; only its edit mode is turned off.
     */
    private void deselectImageSticker() {
        if (activeSticker != null)
            activeSticker.setInEdit(false);
    }

    /**
     * Checks the three fields in order and clears only the first that has focus or a visible
     * cursor; the cursor test matters because showNameDialog makes the first name's cursor visible
     * without a focus change.
     */
    private void clearEditFocus() {
        if (name1Edit.hasFocus() || name1Edit.isCursorVisible()) {
            nameDialogRoot.setFocusable(true);
            nameDialogRoot.setFocusableInTouchMode(true);
            name1Edit.clearFocus();
            name1Edit.setCursorVisible(false);
            hideKeyboard();
        } else if (name2Edit.hasFocus() || name2Edit.isCursorVisible()) {
            nameDialogRoot.setFocusable(true);
            nameDialogRoot.setFocusableInTouchMode(true);
            name2Edit.clearFocus();
            name2Edit.setCursorVisible(false);
            hideKeyboard();
        } else if (venueEdit.hasFocus() || venueEdit.isCursorVisible()) {
            nameDialogRoot.setFocusable(true);
            nameDialogRoot.setFocusableInTouchMode(true);
            venueEdit.clearFocus();
            venueEdit.setCursorVisible(false);
            hideKeyboard();
        }
    }


    /**
     * Unlocks stickerView and deselects every text sticker; a null stickerView is skipped.
     */
    private void unlockStickerView() {
        if (stickerView != null) {
            stickerView.setLocked(false);
            stickerView.deselectAll();
        }
    }

    /**
     * Tries ACTION_PICK on the media store first and, if no app handles it, falls back to
     * ACTION_GET_CONTENT for any image type; both results come back under REQUEST_PICK_IMAGE.
     */
    private void pickImage() {
        try {
            try {
                startActivityForResult(new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PICK_IMAGE);
            } catch (ActivityNotFoundException exception) {
                try {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(intent, REQUEST_PICK_IMAGE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * resId wins over bitmap; a zero resId with a null bitmap leaves the sticker with no image.
     * The sticker is sized to contentLayout, added as a full-size child of textLayer above
     * stickerView and made the active image sticker.
     */
    public void addImageSticker(int resId, Bitmap bitmap) {
        ImageSticker imageSticker = new ImageSticker(MainActivity.this,
                contentLayout.getWidth(), contentLayout.getHeight());
        if (resId != 0) {
            imageSticker.setImageResource(resId);
        } else if (bitmap != null) {
            imageSticker.setBitmap(bitmap);
        }
        imageSticker.setOperationListener(new ImageSticker.OnImageStickerOperationListener() {
            @Override
            public void onFocusLost(ImageSticker imageSticker) {
                if (activeSticker != null)
                    activeSticker.setInEdit(false);
            }

            @Override
            public void onFlip(Bitmap bitmap) {
                // Mirrors the bitmap left to right through flipBitmap and hands the new bitmap
                // back to the sticker.
                bitmap = flipBitmap(bitmap);
                imageSticker.setFlipBitmap(bitmap);
            }

            @Override
            public void onDelete() {
                // Deleting removes the view from textLayer, which lowers the child count the save
                // check uses.
                textLayer.removeView(imageSticker);
            }

            @Override
            public void onSelected(ImageSticker imageSticker) {
                stickerView.setLocked(false);
                stickerView.deselectAll();
                activeSticker.setInEdit(false);
                activeSticker = imageSticker;
                activeSticker.setInEdit(true);
                if (optionsLayout != null && optionsLayout.getVisibility() == View.VISIBLE)
                    showBottomBar();
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        textLayer.addView(imageSticker, params);
        textLayer.invalidate();
        imageSticker.invalidate();
        setActiveImageSticker(imageSticker);
    }

    /**
     * Takes edit mode off the active image sticker so its handles are not drawn, then draws the
     * view into an ARGB_8888 bitmap of the same size. Returns null for a null view, and also when
     * drawing fails, such as for a zero-sized view, which createBitmap rejects.
     */
    public Bitmap captureView(View view) {
        clearStickerEditState();
        Bitmap screenshot = null;
        if (view != null) {
            try {
                screenshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(screenshot);
                view.draw(canvas);
            } catch (Exception e) {
                Log.d("ScreenShotActivity", "Failed to capture screenshot because:" + e.getMessage());
            }
        }
        System.gc();
        return screenshot;
    }

    public void clearStickerEditState() {
        if (activeSticker != null)
            activeSticker.setInEdit(false);
    }

    /**
     * preScale(-1, 1) mirrors horizontally; createBitmap with the matrix and filtering returns a
     * new bitmap the same size as src.
     */
    public Bitmap flipBitmap(Bitmap src) {
        Matrix m = new Matrix();
        m.preScale(-1, 1);
        Bitmap dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
        return dst;
    }

    @Override
    public void onTimeSet(int hour, int minute) {
        String am_pm = "PM";
        if (hour == 0) {
            hour = hour + 12;
            am_pm = "AM";
        } else if (hour == 12) {
            am_pm = "PM";
        } else if (hour > 12) {
            hour = hour - 12;
            am_pm = "PM";
        } else {
            am_pm = "AM";
        }
        try {
            String time = (hour < 10 ? "0" + hour : String.valueOf(hour)) + ":"
                    + (minute < 10 ? "0" + minute : String.valueOf(minute)) + " "
                    + am_pm;
            // In edit mode the selected time sticker takes the new text; otherwise the name dialog
            // label shows it and timeSelected lets OK pass its time check.
            if (editingInvite) {
                if (orientation != 1) {
                    addPreviewText(false, name1Preview, time, "Invite Time", "No Need", 5, 0);
                } else {
                    addPreviewText(false, name1Preview, time, "Invite Time", "No Need", 10, 0);
                }
            } else {
                timeText.setText(time);
                timeSelected = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackKey(boolean keyDown) {
        try {
            if (name1Edit.hasFocus() || name1Edit.isCursorVisible()) {
                nameDialogRoot.setFocusable(true);
                nameDialogRoot.setFocusableInTouchMode(true);
                name1Edit.clearFocus();
                name1Edit.setCursorVisible(false);
                hideKeyboard();
            } else if (name2Edit.hasFocus() || name2Edit.isCursorVisible()) {
                nameDialogRoot.setFocusable(true);
                nameDialogRoot.setFocusableInTouchMode(true);
                name2Edit.clearFocus();
                name2Edit.setCursorVisible(false);
                hideKeyboard();
            } else if (venueEdit.hasFocus() || venueEdit.isCursorVisible()) {
                nameDialogRoot.setFocusable(true);
                nameDialogRoot.setFocusableInTouchMode(true);
                venueEdit.clearFocus();
                venueEdit.setCursorVisible(false);
                hideKeyboard();
            } else if (nameDialog != null && nameDialog.isShowing()) {
                nameDialog.dismiss();
                hideKeyboard();
            } else if (textDialog != null && textDialog.isShowing()) {
                textDialog.dismiss();
                hideKeyboard();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 54) {
                if (data == null) {
                    return;
                }
                try {
                    // A missing "id" extra gives index 0, the first background for this
                    // orientation.
                    int pos = Objects.requireNonNull(data.getExtras()).getInt("id", 0);
                    contentLayout.setBackgroundResource(shapeImages[pos]);
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception ex) {
                        Toast.makeText(MainActivity.this, "Something went wrong", Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                try {
                    if (requestCode == REQUEST_PICK_IMAGE && data != null) {
                        try {
                            Uri myUri = data.getData();
                            // The picked image's Uri is kept by both button handlers; the dialog
                            // appears after a 1000 ms delay, and its buttons are wired before
                            // then.
                            cropDialog = new Dialog(this);
                            cropDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            View dialogView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_button, null);
                            cropDialog.setContentView(dialogView);
                            if (cropDialog.getWindow() != null) {
                                cropDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
                                cropDialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
                                cropDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
                                cropDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                            }
                            cropDialog.setCancelable(true);
                            cropDialog.setCanceledOnTouchOutside(true);
                            new Handler().postDelayed(() -> {
                                try {
                                    cropDialog.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }, 1000);
                            ImageButton ibCrop = dialogView.findViewById(R.id.ib_crop);
                            ImageButton ibHandCrop = dialogView.findViewById(R.id.ib_hand_crop);
                            ibCrop.setOnClickListener(v -> {
                                try {
                                    if (cropDialog != null && cropDialog.isShowing()) {
                                        cropDialog.dismiss();
                                    }
                                    Intent intent = null;
                                    // Landscape cards use the landscape crop screen, all others
                                    // the portrait one; the chosen screen gets the file path
                                    // resolved from the Uri and answers with request code 2.
                                    if (orientation == 1) {
                                        intent = new Intent(MainActivity.this, CropImageActivityLandScape.class);
                                    } else {
                                        intent = new Intent(MainActivity.this, CropImageActivity.class);
                                    }
                                    intent.putExtra("crop_imagePath", FilePathResolver.getPath(MainActivity.this, myUri));
                                    startActivityForResult(intent, 2);
                                }catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                            ibHandCrop.setOnClickListener(v -> {
                                try {
                                    if (cropDialog != null && cropDialog.isShowing()) {
                                        cropDialog.dismiss();
                                    }
                                    Intent intent= null ;
                                    // Freehand crop follows the same landscape split, passes the
                                    // path under its own key and answers with request code 4.
                                    if (orientation == 1){
                                        intent = new Intent(MainActivity.this, HandCropImageActivityLandScape.class);
                                    }else {
                                        intent = new Intent(MainActivity.this, HandCropImageActivity.class);
                                    }
                                    intent.putExtra("hand_crop_imagePath", FilePathResolver.getPath(MainActivity.this, myUri));
                                    startActivityForResult(intent, 4);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (requestCode == 2) {
                        Bundle bundle = data != null ? data.getExtras() : null;
                        if (bundle != null) {
                            try {
                                String final_filepath = bundle.getString("final");
                                Bitmap bitmap = null;
                                // BitmapLoader.maxSize is static; this path sets 800 first and
                                // drops to 512 if loading runs out of memory. The code 4 path does
                                // not set it first, so it loads with whatever value was set last.
                                BitmapLoader.maxSize = 800;
                                try {
                                    bitmap = BitmapLoader.loadBitmap(final_filepath);
                                } catch (OutOfMemoryError error) {
                                    error.printStackTrace();
                                    BitmapLoader.maxSize = 512;
                                    try {
                                        bitmap = BitmapLoader.loadBitmap(final_filepath);
                                    } catch (OutOfMemoryError error1) {
                                        error1.printStackTrace();
                                        Toast.makeText(MainActivity.this, "Less memory", Toast.LENGTH_SHORT).show();
                                    }
                                }

                                // A null bitmap, either from the loader or after two out-of-memory
                                // failures, shows a toast instead of adding a sticker.
                                if (bitmap != null) {
                                    addImageSticker(0, bitmap);
                                } else {
                                    Toast.makeText(MainActivity.this, "unable to get frame", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (requestCode == 4) {
                        Bundle bundle = data != null ? data.getExtras() : null;
                        if (bundle != null) {
                            try {
                                String final_filepath = bundle.getString("final_hand_crop");
                                Bitmap bitmap = null;
                                try {
                                    // Same two-step load as code 2: a retry at 512 after an
                                    // out-of-memory error, then a toast if that fails too.
                                    bitmap = BitmapLoader.loadBitmap(final_filepath);
                                } catch (OutOfMemoryError error) {
                                    error.printStackTrace();
                                    BitmapLoader.maxSize = 512;
                                    try {
                                        bitmap = BitmapLoader.loadBitmap(final_filepath);
                                    } catch (OutOfMemoryError error1) {
                                        error1.printStackTrace();
                                        Toast.makeText(MainActivity.this, "Less memory", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                if (bitmap != null) {
                                    addImageSticker(0, bitmap);
                                } else {
                                    Toast.makeText(MainActivity.this, "unable to get cropped image", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "Something went wrong", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (optionsLayout != null && optionsLayout.getVisibility() == View.VISIBLE) {
            hideOptions();
            bottomLayout.setVisibility(View.VISIBLE);
            unlockStickerView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent intent = getIntent();
            // A missing "value" extra gives 2, portrait. The "id" extra is the background drawable
            // shown first; with no extras at all, requireNonNull throws and the outer catch leaves
            // the rest of setup undone.
            orientation = intent.getIntExtra("value", 2);
            int id = Objects.requireNonNull(intent.getExtras()).getInt("id");

            // Orientation fixes the screen rotation, the background set offered by the chooser,
            // the saved file prefix and the share type.
            if (orientation == 1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                shapeImages = ShapeImageIds.horizontalIds;
                orientationName = "horizontal";
                shareType = 3;
            } else if (orientation == 2) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                shapeImages = ShapeImageIds.verticalIds;
                orientationName = "vertical";
                shareType = 2;
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                shapeImages = ShapeImageIds.squareIds;
                orientationName = "square";
                shareType = 1;
            }
            if (getSupportActionBar() != null)
                getSupportActionBar().hide();
            setContentView(R.layout.activity_vertical_image);
            RelativeLayout rootLayout = findViewById(R.id.root_layout);
            stickerIds = new ArrayList<>();
            //init content layout
            contentLayout = findViewById(R.id.content_relative_layout);
            //init layer
            textLayer = findViewById(R.id.text_layout);
            // stickerView is created in code and becomes textLayer's first child, so every image
            // sticker added later sits above the text stickers.
            stickerView = new StickerView(this);
            stickerView.setLocked(false);
            RelativeLayout.LayoutParams stickerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            stickerView.setLayoutParams(stickerParams);
            textLayer.addView(stickerView);

            optionsLayout = findViewById(R.id.text_options);
            colorLayout = findViewById(R.id.text_color_layout);
            sizeLayout = findViewById(R.id.text_size_layout);
            fontLayout = findViewById(R.id.text_font_layout);
            keyboardButton = findViewById(R.id.keyboard);
            AppCompatImageView colorOptions = findViewById(R.id.color_options_image_view);
            AppCompatImageView sizeOptions = findViewById(R.id.size_options_image_view);
            AppCompatImageView fontOptions = findViewById(R.id.font_options_image_view);
            decorateCard = findViewById(R.id.text_decorate_card_view);

            name1Preview = findViewById(R.id.preview_text_view_name1);
            wedsPreview = findViewById(R.id.preview_text_view_weds);
            name2Preview = findViewById(R.id.preview_text_view_name2);
            venuePreview = findViewById(R.id.preview_text_view_venue);
            datePreview = findViewById(R.id.preview_text_view_date);
            timePreview = findViewById(R.id.preview_text_view_time);
            bottomLayout = findViewById(R.id.bottom_linear_layout);

            textColorBar = findViewById(R.id.text_color_seek_bar);
            shadowColorBar = findViewById(R.id.shadow_color_seek_bar);
            shadowSizeBar = findViewById(R.id.shadow_seek_bar);
            // Sizes contentLayout once the root has been laid out, then removes itself so it runs
            // only once. Landscape uses a 5:3 box within the display: width 1920 gives height
            // 1152, and if the display is only 1080 high the height becomes 1080 and width 1800.
            // Portrait uses 3:5 within the root's measured height: width 1080 gives 1800, and a
            // 1600-pixel root gives 1600 by 960. Square uses the display width for both sides.
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        if (orientation == 1) {
                            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                            int width = displayMetrics.widthPixels;
                            int height = width * 3 / 5;
                            if (height > displayMetrics.heightPixels) {
                                height = displayMetrics.heightPixels;
                                width = height * 5 / 3;
                            }
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                            params.addRule(RelativeLayout.CENTER_IN_PARENT);
                            contentLayout.setLayoutParams(params);

                            // In landscape the options bar and decorate card are narrowed to the
                            // card's width.
                            ViewGroup.LayoutParams optionsParams = optionsLayout.getLayoutParams();
                            optionsParams.width = width;
                            optionsLayout.setLayoutParams(optionsParams);

                            ViewGroup.LayoutParams cardParams = decorateCard.getLayoutParams();
                            cardParams.width = width;
                            decorateCard.setLayoutParams(cardParams);
                        } else if (orientation == 2) {
                            int width = getResources().getDisplayMetrics().widthPixels;
                            int height = width * 5 / 3;
                            if (height > rootLayout.getMeasuredHeight()) {
                                height = rootLayout.getMeasuredHeight();
                                width = height * 3 / 5;
                            }
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                            params.addRule(RelativeLayout.CENTER_IN_PARENT);
                            params.addRule(RelativeLayout.ABOVE, R.id.bottom_linear_layout);
                            contentLayout.setLayoutParams(params);
                        } else {
                            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(displayMetrics.widthPixels, displayMetrics.widthPixels);
                            params.addRule(RelativeLayout.CENTER_IN_PARENT);
                            params.addRule(RelativeLayout.ABOVE, R.id.bottom_linear_layout);
                            contentLayout.setLayoutParams(params);
                        }
                        rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // The initial background is the drawable id passed in, before any choice from the
            // background chooser.
            contentLayout.setBackgroundResource(id);

            bounceAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            // Every bottom button shares this animation; the action runs only when the bounce ends
            // and reads pendingAction, so the last button pressed decides what happens.
            bounceAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        switch (pendingAction) {
                            // saveAction 1 tells onRequestPermissionsResult to open the picker
                            // when permission is granted through the system prompt.
                            case 50:
                                saveAction = 1;
                                StoragePermissionHelper.requestPermission(MainActivity.this, () -> pickImage());
                                break;
                            // The background chooser receives the orientation under "key" and
                            // answers with request code 54, handled in onActivityResult.
                            case 51:
                                Intent intent = new Intent(getApplicationContext(), ShapeImagesActivity.class);
                                intent.putExtra("key", orientation);
                                startActivityForResult(intent, 54);
                                break;
                            case 52:
                                showStickerDialog();
                                break;
                            // Gathers every text sticker whose category contains "Invite". If
                            // there are any, a note dialog appears first; its remove choice opens
                            // the name dialog, and the stickers are actually removed only when
                            // that dialog is confirmed. With none, the name dialog opens directly.
                            case 53:
                                List<Sticker> stickerList = stickerView.getStickers();
                                inviteStickers.clear();
                                if (stickerList != null && stickerList.size() > 0) {
                                    for (Sticker sticker : stickerList) {
                                        if (((TextSticker) sticker).getProperties().getCategory().contains("Invite"))
                                            inviteStickers.add(sticker);
                                    }
                                    if (inviteStickers.size() > 0) {
                                        Dialog dialog = new Dialog(MainActivity.this);
                                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        View dialogView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.note_dialog, null);
                                        dialog.setContentView(dialogView);

                                        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                                        layoutParams.copyFrom(Objects.requireNonNull(dialog.getWindow()).getAttributes());
                                        // The note dialog is 85 percent of the screen width,
                                        // copied over the window's existing attributes.
                                        layoutParams.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85f);
                                        dialog.getWindow().setAttributes(layoutParams);

                                        dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
                                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

                                        TextView remove = dialogView.findViewById(R.id.remove_text_view);
                                        TextView cancel = dialogView.findViewById(R.id.cancel_text_view);
                                        ImageView cancelButton = dialogView.findViewById(R.id.cancel_image_view);
                                        remove.setOnClickListener(v -> {
                                            if (dialog != null && dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                            showNameDialog();
                                        });
                                        cancel.setOnClickListener(v -> {
                                            if (dialog != null && dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                        });
                                        cancelButton.setOnClickListener(listener -> {
                                            if (dialog != null && dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.show();
                                    } else {
                                        showNameDialog();
                                    }
                                } else {
                                    showNameDialog();
                                }
                                break;
                            // New free text: edit state is reset and stickers deselected, then the
                            // reused text dialog opens empty with focus and the keyboard; if it is
                            // already showing nothing changes.
                            case 54:
                                editingInvite = false;
                                textChanged = false;
                                if (stickerView != null) {
                                    stickerView.setLocked(false);
                                    stickerView.deselectAll();
                                }
                                if (textDialog != null && !textDialog.isShowing()) {
                                    textDialog.show();
                                    textDialogEditText.requestFocus();
                                    textDialogEditText.setCursorVisible(true);
                                    textDialogRoot.setFocusable(false);
                                    textDialogRoot.setFocusableInTouchMode(false);
                                    Objects.requireNonNull(textDialogEditText.getText()).clear();
                                    showKeyboard();
                                }
                                break;
                            // Counts text stickers plus image stickers, which are textLayer's
                            // children minus stickerView. With no text stickers and one image
                            // sticker, 0 + (2 - 1) = 1, so saving goes ahead; only a total of 0
                            // shows the toast.
                            case 55:
                                if ((stickerView.getStickersCount() + (textLayer.getChildCount() - 1)) == 0) {
                                    Toast.makeText(MainActivity.this, "Please add something", Toast.LENGTH_SHORT).show();
                                } else {
                                    // saveAction 2 makes the permission callback start
                                    // SaveImageTask instead of the picker.
                                    saveAction = 2;
                                    StoragePermissionHelper.requestPermission(MainActivity.this, () -> new SaveImageTask().execute());
                                }
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            // Tapping the card outside any sticker ends all sticker editing and returns to the
            // bottom buttons.
            contentLayout.setOnClickListener(v -> {
                deselectImageSticker();
                unlockStickerView();
                showBottomBar();
            });

            photoButton = findViewById(R.id.image_button_1);
            backgroundButton = findViewById(R.id.image_button_2);
            stickerButton = findViewById(R.id.image_button_3);
            inviteButton = findViewById(R.id.image_button_4);
            textButton = findViewById(R.id.image_button_5);
            okButton = findViewById(R.id.vertical_ib_ok_save);
            // Each button takes image stickers out of edit, records its code for the animation's
            // end handler and starts the bounce.
            photoButton.setOnClickListener(v -> {
                deselectImageSticker();
                pendingAction = 50;
                photoButton.startAnimation(bounceAnimation);
            });
            backgroundButton.setOnClickListener(v -> {
                deselectImageSticker();
                pendingAction = 51;
                backgroundButton.startAnimation(bounceAnimation);
            });
            stickerButton.setOnClickListener(v -> {
                deselectImageSticker();
                pendingAction = 52;
                stickerButton.startAnimation(bounceAnimation);
            });
            inviteButton.setOnClickListener(v -> {
                deselectImageSticker();
                pendingAction = 53;
                inviteButton.startAnimation(bounceAnimation);
            });
            textButton.setOnClickListener(v -> {
                deselectImageSticker();
                pendingAction = 54;
                textButton.startAnimation(bounceAnimation);
            });
            okButton.setOnClickListener(v -> {
                deselectImageSticker();
                pendingAction = 55;
                okButton.startAnimation(bounceAnimation);
            });
            // Both dialogs must be built before any button or sticker callback can show them.
            createTextDialog();
            createNameDialog();

            // Opens the text dialog prefilled with the selected sticker's text and the cursor at
            // its end, with editingInvite true so OK rewrites that sticker. It needs a selected
            // sticker; without one the exception is caught and the dialog may already be open.
            keyboardButton.setOnClickListener(v -> {
                try {
                    stickerView.setLocked(false);
                    stickerView.deselectAll();
                    decorateCard.setVisibility(View.GONE);
                    editingInvite = true;
                    textDialog.show();
                    textDialogEditText.setText(selectedSticker.getText());
                    textDialogEditText.requestFocus();
                    textDialogEditText.setCursorVisible(true);
                    textDialogEditText.setSelection(Objects.requireNonNull(selectedSticker.getText()).length());
                    textDialogRoot.setFocusable(false);
                    textDialogRoot.setFocusableInTouchMode(false);
                    showKeyboard();
                    showBottomBar();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // Each option icon works as a toggle: its panel opens if the card is hidden or another
            // panel is showing, and tapping it again while its panel is open hides the card.
            colorOptions.setOnClickListener(v -> {
                try {
                    if (decorateCard.getVisibility() != View.VISIBLE) {
                        showColorOptions();
                    } else {
                        if (colorLayout.getVisibility() != View.VISIBLE) {
                            showColorOptions();
                        } else {
                            decorateCard.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            sizeOptions.setOnClickListener(v -> {
                try {
                    if (decorateCard.getVisibility() != View.VISIBLE) {
                        showSizeOptions();
                    } else {
                        if (sizeLayout.getVisibility() != View.VISIBLE) {
                            showSizeOptions();
                        } else {
                            decorateCard.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            fontOptions.setOnClickListener(v -> {
                try {
                    if (decorateCard.getVisibility() != View.VISIBLE) {
                        showFontOptions();
                    } else {
                        if (fontLayout.getVisibility() != View.VISIBLE) {
                            showFontOptions();
                        } else {
                            decorateCard.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            // The new color and the bar's progress are stored both as defaults for later stickers
            // and in the selected sticker's properties; the progress is what showColorOptions and
            // refreshSeekBars restore.
            textColorBar.setOnColorSeekBarChangeListener(new ColorPickerSeekBar.OnColorSeekBarChangeListener() {
                @Override
                public void onColorChanged(SeekBar seekBar, int color, boolean fromUser) {
                    try {
                        textColor = color;
                        textAlpha = seekBar.getProgress();
                        selectedProps.setTextColor(textColor);
                        selectedProps.setTextAlpha(textAlpha);
                        selectedSticker.setTextColor(textColor);
                        stickerView.invalidate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            // The shadow is reapplied with the new color and the radius and offsets already stored
            // for the selected sticker.
            shadowColorBar.setOnColorSeekBarChangeListener(new ColorPickerSeekBar.OnColorSeekBarChangeListener() {
                @Override
                public void onColorChanged(SeekBar seekBar, int color, boolean fromUser) {
                    try {
                        shadowColor = color;
                        shadowAlpha = seekBar.getProgress();
                        selectedProps.setShadowColor(shadowColor);
                        selectedProps.setShadowAlpha(shadowAlpha);
                        selectedSticker.setShadow(selectedProps.getShadowColor(), selectedProps.getShadowRadius(), selectedProps.getShadowDx(), selectedProps.getShadowDy());
                        stickerView.invalidate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            // The bar value divided by 10 gives dx and dy, with radius fixed at 1.5; the values
            // are read back from name1Preview so the stored properties match what the preview
            // drew, then the sticker is resized with update.
            shadowSizeBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                    try {
                        shadowOffset = (float) value / 10;
                        name1Preview.setShadowLayer(1.5f, shadowOffset, shadowOffset, shadowColor);
                        selectedProps.setShadowRadius(name1Preview.getShadowRadius());
                        selectedProps.setShadowDx(name1Preview.getShadowDx());
                        selectedProps.setShadowDy(name1Preview.getShadowDy());
                        selectedProps.setShadowOffset(shadowOffset);
                        selectedSticker.setShadow(selectedProps.getShadowColor(), selectedProps.getShadowRadius(), selectedProps.getShadowDx(), selectedProps.getShadowDy());
                        selectedSticker.update();
                        stickerView.invalidate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        StoragePermissionHelper.onRequestPermissionsResult(this,
                requestCode, permissions, grantResults,
                new StoragePermissionHelper.PermissionListener() {
                    @Override
                    public void onRequestGranted() {
                        if (saveAction == 1) pickImage();
                        else new SaveImageTask().execute();
                    }

                    @Override
                    public void onPermissionGranted(StoragePermissionHelper.PermissionType permissionType) {
                    }
                });
    }

    /**
     * Writes a JPEG at quality 90 into a "WEDDING CARD MAKER" folder at the external storage root,
     * named from orientationName and the current time in milliseconds, and hands the path to
     * MediaScanner. Returns the absolute path, or null on any failure, which onPostExecute reports
     * as "Save not done".
     */
    protected String saveBitmap(Bitmap bitmap) {
        String path = null;
        try {
            File outdir = new File(Environment.getExternalStorageDirectory().toString() + "/" + "WEDDING CARD MAKER");
            outdir.mkdirs();
            String filename = orientationName + "_" + System.currentTimeMillis() + ".jpg";
            File imageFile = new File(outdir, filename);
            if (imageFile.exists()) {
                imageFile.delete();
            }
            try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                outputStream.flush();
            }
            path = imageFile.getAbsolutePath();
            new MediaScanner(this, path);
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ex) {
            }
        }
        return path;
    }

    /**
     * Lists every entry of fontFiles, each drawn in its own typeface, with a radio mark on
     * selectedFontIndex.
     */
    private class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontViewHolder> {
        private Context context;

        FontAdapter(Context context) {
            this.context = context;
        }

        @Override
        public FontAdapter.FontViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.font_item_layout,
                    parent, false);
            return new FontViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return fontFiles.length;
        }

        @Override
        public void onBindViewHolder(FontAdapter.FontViewHolder holder, int position) {
            try {
                holder.fontName.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + fontFiles[position]));
                holder.fontTouch.setOnClickListener(v -> {
                        selectedFontIndex = position;
                        notifyDataSetChanged();
                        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/" + fontFiles[position]);
                            name1Preview.setText(selectedProps.getText());
                            name1Preview.setTypeface(typeface);
                            new Handler().postDelayed(() -> {
                                selectedProps.setFontIndex(selectedFontIndex);
                                selectedSticker.setTypeface(typeface);
                                selectedSticker.setSize(name1Preview.getMeasuredWidth() + (getResources().getDisplayMetrics().widthPixels / 20), name1Preview.getMeasuredHeight());
                                selectedSticker.update();
                                stickerView.invalidate();
                            }, 100);
                });
                // Every bound row sets its mark either way, so a recycled row does not keep the
                // previous mark.
                if (selectedFontIndex == position)
                    holder.selectedImage.setImageResource(R.drawable.ic_radiobutton_selected);
                else
                    holder.selectedImage.setImageResource(R.drawable.ic_radiobutton_un_selected);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        class FontViewHolder extends RecyclerView.ViewHolder {
            private View fontTouch;
            private TextView fontName;
            private ImageView selectedImage;

            FontViewHolder(View view) {
                super(view);
                fontTouch = view.findViewById(R.id.font_touch);
                fontName = view.findViewById(R.id.tv_font);
                selectedImage = view.findViewById(R.id.font_selected_img_view);
            }
        }
    }

    /**
     * Holds the single image view of a sticker grid cell.
     */
    class StickerViewHolder extends RecyclerView.ViewHolder {
        ImageView newTag;

        StickerViewHolder(View itemView) {
            super(itemView);
            newTag = itemView.findViewById(R.id.new_tag);
        }
    }

    /**
     * Serves the sticker grid from stickerIds; each cell loads one drawable id.
     */
    private class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public long getItemId(int position) {
            return 0L;
        }

        public int getItemCount() {
            return stickerIds.size();
        }

        /**
         * Glide loads the drawable fitted to the cell with a one-tenth-size thumbnail first; a tap
         * adds it as an image sticker through its resource id and closes the grid dialog.
         */
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                StickerViewHolder stickerViewHolder = (StickerViewHolder) holder;
                stickerViewHolder.newTag.setVisibility(View.VISIBLE);
                stickerViewHolder.newTag.setPadding(0, 0, 0, 0);
                stickerViewHolder.newTag.setAdjustViewBounds(true);
                RequestBuilder<Drawable> request = Glide.with(getApplicationContext()).load(stickerIds.get(position));
                request.fitCenter();
                request.thumbnail(0.1f);
                request.into(stickerViewHolder.newTag);
                stickerViewHolder.newTag.setOnClickListener(v -> {
                    try {
                        addImageSticker(stickerIds.get(position), null);
                        if (gridDialog != null && gridDialog.isShowing())
                            gridDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.sticker, parent,
                    false);
            return new StickerViewHolder(view);
        }
    }

    /**
     * onPreExecute captures contentLayout on the UI thread, doInBackground writes that bitmap to a
     * file, and onPostExecute opens a share screen with the saved path.
     */
    @SuppressLint({"StaticFieldLeak"})
    public class SaveImageTask extends AsyncTask<String, String, String> {

        private Bitmap bitmap;

        @Override
        protected String doInBackground(String... strings) {
            return saveBitmap(bitmap);
        }

        @Override
        protected void onPostExecute(String path) {
            try {
                if (path != null) {
                    if (orientation != 1) {
                        ActionGate.showAd(MainActivity.this, () -> {
                            try {
                                Intent shareIntent = new Intent(getApplicationContext(), ShareActivity.class);
                                shareIntent.putExtra("share_path", path);
                                startActivity(shareIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }, shareType);
                    } else {
                        Intent landScapeShareIntent = new Intent(getApplicationContext(), LandScapeShareActivity.class);
                        landScapeShareIntent.putExtra("share_path", path);
                        startActivity(landScapeShareIntent);
                    }
                } else {
                    Toast.makeText(MainActivity.this, "Save not done", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                unlockStickerView();
                deselectImageSticker();
                showBottomBar();
                bitmap = captureView(contentLayout);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
