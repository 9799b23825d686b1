/*
 * Lets the user trace a freehand outline over a picture and returns the cut-out as a PNG file
 * path. The picture comes from the "hand_crop_imagePath" extra in onCreate or from a gallery pick
 * handled in onActivityResult. Both loads retry at a smaller BitmapLoader.maxSize after an
 * OutOfMemoryError. A global layout listener records the size of hand_layout and creates the
 * CropView once a bitmap is present, and layoutCropView relies on those recorded sizes. Pressing
 * OK plays a bounce animation; only when it ends is the cropped bitmap written to the cache
 * directory and its path returned with RESULT_OK.
 */
package quanero.apps.weddingcardmaker;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import quanero.apps.weddingcardmaker.utils.BitmapLoader;
import quanero.apps.weddingcardmaker.utils.FilePathResolver;

public class HandCropImageActivity extends AppCompatActivity {

    private RelativeLayout cropContainer;
    /**
     * The picture currently shown. Each gallery pick and each rotation replaces it, and the layout
     * listener reads it when it creates the CropView.
     */
    private Bitmap sourceBitmap;
    private Bitmap resultBitmap;
    /**
     * Null until the first layout pass that finds a loaded bitmap; onActivityResult, the OK
     * handler and reset check it before use.
     */
    private CropView cropView;
    private Animation bounceAnimation;
    /**
     * Size of hand_layout, written only by the layout listener, so both stay 0 until the first
     * layout pass.
     */
    private int containerWidth, containerHeight;
    /**
     * Results of layoutCropView, also handed to the CropView as its bounds.
     */
    private int cropWidth, cropHeight;

    /**
     * Counts quarter turns as 0, 90, 180 or 270; the bitmap itself is rotated on each click.
     */
    private int rotationDegrees = 0;

    // Fits the crop area into the container while keeping the bitmap's aspect ratio.
    private void layoutCropView() {
        try {
            int w = sourceBitmap.getWidth();
            int h = sourceBitmap.getHeight();
            // Integer math multiplies before dividing so the ratio is not truncated away. A
            // 1200x800 image in a 1000x900 container gives 1000x666; in a 1000x500 container 666
            // is too tall, so the height becomes 500 and the width 500*1200/800 = 750.
            if (w > h) {
                cropWidth = containerWidth;
                cropHeight = containerWidth * h / w;
                if (cropHeight > containerHeight) {
                    cropHeight = containerHeight;
                    cropWidth = containerHeight * w / h;
                }
            } else if (w < h) {
                // Portrait images fit the height first: 800x1200 in a 1000x900 container gives
                // 900*800/1200 = 600 wide by 900 high, which already fits the width.
                cropWidth = containerHeight * w / h;
                cropHeight = containerHeight;
                if (cropWidth > containerWidth) {
                    cropWidth = containerWidth;
                    cropHeight = containerWidth * h / w;
                }
            } else {
                // A square image takes the shorter container side, e.g. 900x900 in a 1000x900
                // container.
                cropWidth = Math.min(containerWidth, containerHeight);
                cropHeight = cropWidth;
            }

            // The box is applied to cropContainer itself and centered in its parent, so the
            // CropView added to it is bounded by the fitted size rather than the whole area.
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(cropWidth, cropHeight);
            p.addRule(RelativeLayout.CENTER_IN_PARENT);
            cropContainer.setLayoutParams(p);
            cropContainer.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the gallery request is handled; resultCode is not checked, and a pick that returns
        // null data does nothing.
        if (requestCode == 10012) {
            if (data != null) {
                final Uri uri = data.getData();
                // The URI is turned into a file path because BitmapLoader loads from a path; a
                // null path only shows a message and keeps the current image.
                final String path = FilePathResolver.getPath(HandCropImageActivity.this, uri);
                if (path != null) {
                    // maxSize is a static setting shared by every load, so it is set back to 800
                    // here because an earlier fallback may have left it at 512.
                    try {BitmapLoader.maxSize=800;
                        // Retry with a smaller size when memory runs out
                        try {
                            sourceBitmap = BitmapLoader.loadBitmap(path);
                        } catch(OutOfMemoryError e) {
                            e.printStackTrace();
                            BitmapLoader.maxSize=512;
                            try {
                                sourceBitmap = BitmapLoader.loadBitmap(path);
                            } catch(OutOfMemoryError e2) {
                                e2.printStackTrace();
                                // When both attempts fail, sourceBitmap is not reassigned, so it
                                // keeps the previous image and the check below still sees that
                                // one.
                                Toast.makeText(HandCropImageActivity.this, "Less memory", Toast.LENGTH_SHORT).show();
                            }
                        }

                        if (sourceBitmap != null) {
                            // cropView exists only after a layout pass that found an image; a
                            // picked image that arrives earlier is kept in sourceBitmap and used
                            // when the view is created on the layout pass asked for here.
                            if (cropView != null) {
                                // The box is refitted before setBounds so the CropView gets the
                                // size for the new image's aspect ratio, not the old one.
                                layoutCropView();
                                cropView.setBitmap(sourceBitmap);
                                cropView.setBounds(cropWidth, cropHeight);
                                cropView.invalidate();
                            } else {
                                cropContainer.requestLayout();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any other failure while loading closes the screen without setting a
                        // result.
                        finish();
                    }
                } else {
                    Toast.makeText(HandCropImageActivity.this, "Unable to get image", Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hand_crop_image);

        try {
            if(getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }

            cropContainer = findViewById(R.id.relative);
            final RelativeLayout handLayout = findViewById(R.id.hand_layout);
            TextView okButton = findViewById(R.id.ib_ok);
            TextView galleryButton = findViewById(R.id.ib_gallery);

            // The crop runs in the animation's end callback, so the work starts only after the
            // button's bounce has finished.
            bounceAnimation = AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.bounce);
            bounceAnimation.setAnimationListener(new Animation.AnimationListener() {
                // Holds the last written output file; only its path leaves this listener, in the
                // result Intent.
                File file = null;

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        if (cropView != null) {

                            // An empty point list means nothing has been traced, so no crop is
                            // attempted and the screen stays open.
                            if (cropView.getCropPoints().size() == 0) {
                                Toast.makeText(HandCropImageActivity.this, "Please draw Something",
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }

                            resultBitmap = cropView.createCroppedBitmap();

                            if (resultBitmap != null) {
                                // The name is fixed, so each crop overwrites the previous result
                                // in the app's cache directory.
                                file = new File(
                                        getApplicationContext().getCacheDir(),
                                        "finalResult.png");
                                FileOutputStream out = null;

                                try {
                                    out = new FileOutputStream(file);
                                    // PNG is lossless, so the quality argument of 100 has no
                                    // effect on it.
                                    resultBitmap.compress(
                                            Bitmap.CompressFormat.PNG, 100, out);
                                    out.flush();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Toast.makeText(HandCropImageActivity.this,
                                            "Failed to crop , try again",
                                            Toast.LENGTH_SHORT).show();
                                    // The finally block still closes the stream before this
                                    // return, and no result is set.
                                    return;
                                } finally {
                                    try {
                                        if (out != null) {
                                            out.close();
                                        }
                                    } catch (IOException ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                // The caller reads the cropped file's absolute path from the
                                // "final_hand_crop" extra.
                                Intent intent = new Intent();
                                intent.putExtra("final_hand_crop",
                                        file.getAbsolutePath());
                                setResult(RESULT_OK, intent);
                                finish();

                            } else {
                                Toast.makeText(HandCropImageActivity.this,
                                        "Failed to crop , try again",
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // No CropView yet means no layout pass has seen a loaded bitmap.
                            Toast.makeText(HandCropImageActivity.this,
                                    "Processing...", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            okButton.setOnClickListener((v) -> {
                // The click only starts the animation; the listener attached above does the crop
                // when it ends.
                okButton.startAnimation(bounceAnimation);
            });
            galleryButton.setOnClickListener((v) -> {
                try {
                    final Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(pickPhotoIntent, 10012);
                } catch (ActivityNotFoundException e) {
                    try {
                        Intent photoPickerIntent = new Intent();
                        photoPickerIntent.setType("image/*");
                        photoPickerIntent
                                .setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(photoPickerIntent,
                                10012);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            final Bundle extras = getIntent().getExtras();
            // Without this path in the launching Intent the screen finishes.
            final String path = extras.getString("hand_crop_imagePath");
            if (path != null) {
                // Same two-step load as a gallery pick, with maxSize reset first for the same
                // reason.
                try {BitmapLoader.maxSize=800;
                    // Retry with a smaller size when memory runs out
                    try {
                        sourceBitmap = BitmapLoader.loadBitmap(path);
                    } catch(OutOfMemoryError e) {
                        e.printStackTrace();
                        BitmapLoader.maxSize=512;
                        try {
                            sourceBitmap = BitmapLoader.loadBitmap(path);
                        } catch(OutOfMemoryError e2) {
                            e2.printStackTrace();
                            Toast.makeText(HandCropImageActivity.this, "Less memory", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }

            } else {
                finish();
            }

            TextView rotateButton = findViewById(R.id.ib_rotate);
            rotateButton.setOnClickListener(v -> {
                try {
                    if (sourceBitmap != null) {
                        // Wraps back to 0 after four clicks.
                        rotationDegrees += 90;
                        if (rotationDegrees == 360) {
                            rotationDegrees = 0;
                        }
                        int width = sourceBitmap.getWidth();
                        int height = sourceBitmap.getHeight();
                        Matrix m = new Matrix();
                        // The pivot is the bitmap center, and createBitmap builds the rotated
                        // result with width and height swapped, so 1200x800 becomes 800x1200; the
                        // filter flag smooths the resampled pixels.
                        m.postRotate(90.0f, width / 2, height / 2);
                        sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, width, height, m, true);

                        // The aspect ratio has flipped, so the box is refitted before the CropView
                        // receives the new bitmap and bounds.
                        layoutCropView();
                        cropView.setBitmap(sourceBitmap);
                        cropView.setBounds(cropWidth, cropHeight);
                        cropView.invalidate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            handLayout.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                // Measured from hand_layout, the area the crop box must fit in,
                                // not from cropContainer, which layoutCropView resizes.
                                containerWidth = handLayout.getWidth();
                                containerHeight = handLayout.getHeight();
                                // The listener is removed once the CropView is made, so that later
                                // layouts do not create and add another; until an image has
                                // loaded, each layout pass tries again.
                                if (sourceBitmap != null) {
                                    // Removed before building the view so that the layout caused
                                    // by addView below does not run this branch again.
                                    handLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    layoutCropView();
                                    // Built from the loaded bitmap and the box computed just
                                    // above, which needs containerWidth and containerHeight set
                                    // first.
                                    cropView = new CropView(HandCropImageActivity.this, sourceBitmap, cropWidth, cropHeight);

                                    cropContainer.addView(cropView);
                                    cropContainer.invalidate();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

            TextView resetButton = findViewById(R.id.ib_reset);
            resetButton.setOnClickListener(v -> {
                if (cropView != null) {
                    // Discards the drawn points so the user can trace again on the same image.
                    cropView.clearPoints();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
