/*
 * Lets the user position a photo inside one of twenty shaped masks, then saves the masked photo
 * with its matching frame on top as a PNG in the cache and returns the path to the caller. The
 * photo comes from the "crop_imagePath" extra in onCreate or from a gallery pick handled by
 * onActivityResult, and both loaders try an 800 size limit before 512. A one-time layout listener
 * squares the container to its shorter side, stores that side in cropSize and calls
 * selectFrame(0), which builds maskBitmap at that size. The done button's bounce animation then
 * runs saveCroppedResult, which reads sourceBitmap, maskBitmap and selectedFrame.
 */
package quanero.apps.weddingcardmaker;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import quanero.apps.weddingcardmaker.utils.BitmapLoader;
import quanero.apps.weddingcardmaker.utils.FilePathResolver;

public class CropImageActivityLandScape extends AppCompatActivity {

    /**
     * Request code for both picker intents the gallery button can start; onActivityResult ignores
     * any other code.
     */
    private static final int PICK_REQUEST = 10012;

    private ImageView maskImageView;
    /**
     * Holds the photo; its image matrix decides where the photo lands in the saved result.
     */
    private MyView cropView;
    private ImageButton doneButton;
    private Bitmap sourceBitmap;
    /**
     * Shows the frame drawable of the selected index.
     */
    private ImageView shapeImageView;

    /**
     * Container height and width from the first layout pass; they serve only to compute cropSize.
     */
    private int containerHeight;
    private int containerWidth;

    private RelativeLayout layoutContainer;
    private Bitmap maskBitmap;
    /**
     * Side of the square crop area in pixels, the smaller container side; it is 0 until the layout
     * listener runs, and while it is 0 selectFrame builds no new mask.
     */
    private int cropSize;

    private Animation bounceAnimation;
    /**
     * Index into frameResIds and maskResIds; it starts at 0, changes only in selectFrame, and
     * saveCroppedResult reads it to pick the frame.
     */
    private int selectedFrame;

    /**
     * Frame overlays indexed 0 to 19; entry i pairs with maskResIds[i], and the twenty frame
     * buttons pass exactly these indexes.
     */
    private int[] frameResIds = {
            R.drawable.frame_1, R.drawable.frame_2, R.drawable.frame_3, R.drawable.frame_4, R.drawable.frame_5,
            R.drawable.frame_6, R.drawable.frame_7, R.drawable.frame_8, R.drawable.frame_9, R.drawable.frame_10,
            R.drawable.frame_11, R.drawable.frame_12, R.drawable.frame_13, R.drawable.frame_14, R.drawable.frame_15,
            R.drawable.frame_16, R.drawable.frame_17, R.drawable.frame_18, R.drawable.frame_19, R.drawable.frame_20
    };

    /**
     * Shape masks matching frameResIds by index; their opaque pixels mark where the photo stays
     * visible in the result.
     */
    private int[] maskResIds = {
            R.drawable.mask_1, R.drawable.mask_2, R.drawable.mask_3, R.drawable.mask_4, R.drawable.mask_5,
            R.drawable.mask_6, R.drawable.mask_7, R.drawable.mask_8, R.drawable.mask_9, R.drawable.mask_10,
            R.drawable.mask_11, R.drawable.mask_12, R.drawable.mask_13, R.drawable.mask_14, R.drawable.mask_15,
            R.drawable.mask_16, R.drawable.mask_17, R.drawable.mask_18, R.drawable.mask_19, R.drawable.mask_20
    };



    /**
     * Runs when the done button's bounce animation ends. It needs a loaded image and selectFrame
     * to have built maskBitmap first, or the catch tells the user and the activity stays open.
     */
    private void saveCroppedResult() {
        try {
            // Decoded at the resource's own size; the Rect below scales it to the square anyway.
            Bitmap frameBitmap = BitmapFactory.decodeResource(getResources(), frameResIds[selectedFrame]);

            // The result has the mask's size, so it is cropSize by cropSize, e.g. 720 by 720 for a
            // 1080 by 720 container.
            Bitmap croppedImage = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(croppedImage);
            // Drawing with the view's image matrix reproduces the scale and offset the photo has
            // on screen, so the saved crop matches what the user framed.
            canvas.drawBitmap(sourceBitmap, cropView.getImageMatrix(), null);

            // Keep only the part of the image that lies inside the mask shape
            Paint maskPaint = new Paint();
            // DST_OUT scales each photo pixel's alpha by one minus the mask's alpha: white mask
            // pixels (alpha 1) clear the photo, transparent ones (alpha 0) keep it, and a
            // half-transparent edge pixel keeps half.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(maskBitmap, null, new Rect(0, 0, croppedImage.getWidth(), croppedImage.getHeight()), maskPaint);

            Bitmap finalBitmap = Bitmap.createBitmap(croppedImage.getWidth(), croppedImage.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas finalCanvas = new Canvas(finalBitmap);

            // The masked photo goes down first so the frame drawn next covers it; swapping the two
            // would put the photo over the frame.
            finalCanvas.drawBitmap(croppedImage, 0f, 0f, null);
            finalCanvas.drawBitmap(frameBitmap, null, new Rect(0, 0, croppedImage.getWidth(), croppedImage.getHeight()), null);

            // Fixed file name, so each save overwrites the previous result in the cache directory.
            File outputFile = new File(getApplicationContext().getCacheDir(), "result3.png");
            FileOutputStream fos = null;
            // A failed write returns no path; the catch below tells the user.
            try {
                fos = new FileOutputStream(outputFile);
                // PNG is lossless and keeps the transparent areas outside the shape; the quality
                // value 100 is ignored for this format.
                finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            Intent result = new Intent();
            // The caller reads the saved file's absolute path from the "final" extra.
            result.putExtra("final", outputFile.getAbsolutePath());
            setResult(RESULT_OK, result);
            finish();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Failed to crop , try again", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows frame frameIndex, records it in selectedFrame and rebuilds maskBitmap as a cropSize
     * square from maskResIds[frameIndex]. While cropSize is 0 an existing mask is redrawn at its
     * old size, and with no mask yet only the frame image and index change. An index outside 0 to
     * 19 throws at the first array access, the catch swallows it, and nothing changes.
     */
    public void selectFrame(int frameIndex) {
        try {
            shapeImageView.setImageResource(frameResIds[frameIndex]);
            selectedFrame = frameIndex;

            Bitmap frameMask = BitmapFactory.decodeResource(getResources(), maskResIds[frameIndex]);

            if (cropSize > 0) {
                // Recreated on each call so the mask always follows the current cropSize.
                maskBitmap = Bitmap.createBitmap(cropSize, cropSize, Bitmap.Config.ARGB_8888);
            }

            if (maskBitmap != null) {
                // White everywhere except where the mask shape is drawn
                Canvas canvas = new Canvas(maskBitmap);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // Opaque white first, so the DST_OUT pass below can only remove white, never add
                // it.
                canvas.drawColor(Color.WHITE);

                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                // The mask image is stretched over the whole canvas, so a mask resource of any
                // size fills the square.
                canvas.drawBitmap(frameMask, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), paint);

                shapeImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                maskImageView.setImageBitmap(maskBitmap);
                maskImageView.invalidate();
                shapeImageView.invalidate();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is not read; only a null data Intent stops processing.
        if (requestCode == PICK_REQUEST && data != null) {
            Uri selectedUri = data.getData();
            // BitmapLoader loads from a file path, so the picked content Uri is resolved first; a
            // null path shows the "Unable to get image" toast.
            String imagePath = FilePathResolver.getPath(this, selectedUri);

            if (imagePath != null) {
                try {
                    // maxSize is static on BitmapLoader, so this setting also applies to
                    // later loads elsewhere.
                    BitmapLoader.maxSize = 800;

                    try {
                        // If both attempts run out of memory, sourceBitmap keeps whatever it held
                        // before, so the earlier photo stays in the view.
                        sourceBitmap = BitmapLoader.loadBitmap(imagePath);
                    } catch (OutOfMemoryError e) {
                        // Retry at a smaller size when memory runs out
                        e.printStackTrace();
                        BitmapLoader.maxSize = 512;
                        try {
                            sourceBitmap = BitmapLoader.loadBitmap(imagePath);
                        } catch (OutOfMemoryError ex) {
                            ex.printStackTrace();
                            Toast.makeText(this, "Less memory", Toast.LENGTH_SHORT).show();
                        }
                    }

                    if (sourceBitmap != null && cropView != null) {
                        cropView.setImageBitmap(sourceBitmap);
                        cropView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any other load failure closes the activity without setting a result, so the
                    // caller gets RESULT_CANCELED.
                    finish();
                }
            } else {
                Toast.makeText(this, "Unable to get image", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image_land_scape);

        try {
            // Guarded because getSupportActionBar() may return null. The call on it is made only when it is present.
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }

            shapeImageView = findViewById(R.id.shape_image);
            maskImageView = findViewById(R.id.image_view2);
            doneButton = findViewById(R.id.ib_done);
            cropView = findViewById(R.id.my_view);

            bounceAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
            // Saving waits for the animation to end, so the bounce plays out before the activity
            // closes.
            bounceAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    saveCroppedResult();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            layoutContainer = findViewById(R.id.my_view_relative_layout);
            // Sizes are read after layout because the views report 0 during onCreate.
            layoutContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        containerHeight = layoutContainer.getHeight();
                        containerWidth = layoutContainer.getWidth();
                        // The shorter side wins: a 1080 by 720 container gives cropSize 720, and
                        // the container is then resized to a centered 720 by 720 square.
                        cropSize = Math.min(containerHeight, containerWidth);

                        if (cropSize > 0) {
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cropSize, cropSize);
                            params.addRule(RelativeLayout.CENTER_IN_PARENT);
                            layoutContainer.setLayoutParams(params);
                        }

                        layoutContainer.invalidate();
                        // Builds the first mask once cropSize is known, so a photo can be saved
                        // even if no frame button is pressed.
                        selectFrame(0);
                        // Removed after the first pass so later layouts, including the one
                        // setLayoutParams triggers, do not reset the frame to 0.
                        layoutContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            ImageButton frameButton1 = findViewById(R.id.img_btn1);
            ImageButton frameButton2 = findViewById(R.id.img_btn2);
            ImageButton frameButton3 = findViewById(R.id.img_btn3);
            ImageButton frameButton4 = findViewById(R.id.img_btn4);
            ImageButton frameButton5 = findViewById(R.id.img_btn5);
            ImageButton frameButton6 = findViewById(R.id.img_btn6);
            ImageButton frameButton7 = findViewById(R.id.img_btn7);
            ImageButton frameButton8 = findViewById(R.id.img_btn8);
            ImageButton frameButton9 = findViewById(R.id.img_btn9);
            ImageButton frameButton10 = findViewById(R.id.img_btn10);
            ImageButton frameButton11 = findViewById(R.id.img_btn11);
            ImageButton frameButton12 = findViewById(R.id.img_btn12);
            ImageButton frameButton13 = findViewById(R.id.img_btn13);
            ImageButton frameButton14 = findViewById(R.id.img_btn14);
            ImageButton frameButton15 = findViewById(R.id.img_btn15);
            ImageButton frameButton16 = findViewById(R.id.img_btn16);
            ImageButton frameButton17 = findViewById(R.id.img_btn17);
            ImageButton frameButton18 = findViewById(R.id.img_btn18);
            ImageButton frameButton19 = findViewById(R.id.img_btn19);
            ImageButton frameButton20 = findViewById(R.id.img_btn20);

            // Button n selects index n-1, matching the order of frameResIds and maskResIds.
            frameButton1.setOnClickListener(v -> selectFrame(0));
            frameButton2.setOnClickListener(v -> selectFrame(1));
            frameButton3.setOnClickListener(v -> selectFrame(2));
            frameButton4.setOnClickListener(v -> selectFrame(3));
            frameButton5.setOnClickListener(v -> selectFrame(4));
            frameButton6.setOnClickListener(v -> selectFrame(5));
            frameButton7.setOnClickListener(v -> selectFrame(6));
            frameButton8.setOnClickListener(v -> selectFrame(7));
            frameButton9.setOnClickListener(v -> selectFrame(8));
            frameButton10.setOnClickListener(v -> selectFrame(9));
            frameButton11.setOnClickListener(v -> selectFrame(10));
            frameButton12.setOnClickListener(v -> selectFrame(11));
            frameButton13.setOnClickListener(v -> selectFrame(12));
            frameButton14.setOnClickListener(v -> selectFrame(13));
            frameButton15.setOnClickListener(v -> selectFrame(14));
            frameButton16.setOnClickListener(v -> selectFrame(15));
            frameButton17.setOnClickListener(v -> selectFrame(16));
            frameButton18.setOnClickListener(v -> selectFrame(17));
            frameButton19.setOnClickListener(v -> selectFrame(18));
            frameButton20.setOnClickListener(v -> selectFrame(19));

            ImageButton galleryButton = findViewById(R.id.ib_gallery);
            galleryButton.setOnClickListener(v -> {
                try {
                    Intent galleryIntent = new Intent(android.content.Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // Both pickers report back through onActivityResult under PICK_REQUEST.
                    startActivityForResult(galleryIntent, PICK_REQUEST);
                } catch (ActivityNotFoundException e) {
                    try {
                        // Fallback used when no app handles ACTION_PICK: a generic content picker
                        // for any image type.
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(intent, PICK_REQUEST);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // With no extras this throws a NullPointerException outside the inner try, so the
            // outer catch ends onCreate before the done button gets its listener.
            String imagePath = getIntent().getExtras().getString("crop_imagePath");

            if (imagePath == null) {
                // Without a path there is nothing to crop, so the activity closes.
                finish();
                return;
            }

            try {
                // Same 800-then-512 fallback as in onActivityResult.
                BitmapLoader.maxSize = 800;

                try {
                    sourceBitmap = BitmapLoader.loadBitmap(imagePath);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    BitmapLoader.maxSize = 512;
                    try {
                        sourceBitmap = BitmapLoader.loadBitmap(imagePath);
                    } catch (OutOfMemoryError ex) {
                        ex.printStackTrace();
                        Toast.makeText(this, "Less memory", Toast.LENGTH_SHORT).show();
                    }
                }

                if (sourceBitmap != null) {
                    cropView.setImageBitmap(sourceBitmap);
                    cropView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }

            } catch (NullPointerException e) {
                e.printStackTrace();
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A tap only starts the bounce; saveCroppedResult runs from onAnimationEnd.
            doneButton.setOnClickListener(v -> doneButton.startAnimation(bounceAnimation));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
