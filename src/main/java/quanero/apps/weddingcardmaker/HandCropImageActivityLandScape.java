/*
 * Shows a picture in a landscape layout, lets the user draw a freehand outline on it, and hands
 * back the cut-out as a PNG in the cache directory. onCreate loads the picture from the
 * "hand_crop_imagePath" extra, and the gallery button can replace it through onActivityResult.
 * Each load retries with a smaller BitmapLoader.maxSize when memory runs out. A one-shot global
 * layout listener on hand_layout stores the available size and builds the CropView, and
 * layoutCropView needs that size to fit the crop box. The OK button's bounce animation triggers
 * the crop when it ends, and the file path goes back to the caller with RESULT_OK.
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

public class HandCropImageActivityLandScape extends AppCompatActivity {

    private RelativeLayout cropContainer;
    /**
     * Current image; swapped out by a gallery pick or a rotation and picked up by the layout
     * listener when the CropView is built.
     */
    private Bitmap sourceBitmap;
    private Bitmap resultBitmap;
    /**
     * Stays null until a layout pass finds a loaded bitmap; several handlers test it before use.
     */
    private CropView cropView;
    private Animation bounceAnimation;
    /**
     * Width and height of hand_layout; set only in the layout listener, so they read 0 before the
     * first pass.
     */
    private int containerWidth, containerHeight;
    /**
     * Filled by layoutCropView and given to the CropView as its bounds.
     */
    private int cropWidth, cropHeight;

    /**
     * Tracks quarter turns, cycling 0, 90, 180, 270.
     */
    private int rotationDegrees = 0;

    // Fits the crop area into the container while keeping the bitmap's aspect ratio.
    private void layoutCropView() {
        try {
            int w = sourceBitmap.getWidth();
            int h = sourceBitmap.getHeight();
            // Multiplying before dividing keeps integer precision. A 1600x900 image in a 1200x700
            // container first gets 1200x675, which fits; in a 1200x600 container 675 is too tall,
            // so the height becomes 600 and the width 600*1600/900 = 1066.
            if (w > h) {
                cropWidth = containerWidth;
                cropHeight = containerWidth * h / w;
                if (cropHeight > containerHeight) {
                    cropHeight = containerHeight;
                    cropWidth = containerHeight * w / h;
                }
            } else if (w < h) {
                // Taller images are fitted to the height first: 900x1600 in a 1200x700 container
                // gives 700*900/1600 = 393 wide by 700 high.
                cropWidth = containerHeight * w / h;
                cropHeight = containerHeight;
                if (cropWidth > containerWidth) {
                    cropWidth = containerWidth;
                    cropHeight = containerWidth * h / w;
                }
            } else {
                // Square images use the smaller container side, so 500x500 in a 1200x700 container
                // becomes 700x700.
                cropWidth = Math.min(containerWidth, containerHeight);
                cropHeight = cropWidth;
            }

            // Sizing and centering cropContainer itself confines the CropView inside it to the
            // fitted box.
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
        // Only the gallery request code is acted on; resultCode is ignored, and null data is
        // skipped.
        if (requestCode == 10012) {
            if (data != null) {
                final Uri uri = data.getData();
                // BitmapLoader works from file paths, hence the conversion; if it yields null the
                // old image stays and a message is shown.
                final String path = FilePathResolver.getPath(HandCropImageActivityLandScape.this, uri);
                if (path != null) {
                    try {
                        // The shared static maxSize may still be 512 from an earlier fallback, so
                        // every load starts again at 800.
                        BitmapLoader.maxSize=800;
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
                                // After a second failure sourceBitmap keeps whatever image it held
                                // before, and the null check below acts on that.
                                Toast.makeText(HandCropImageActivityLandScape.this, "Less memory", Toast.LENGTH_SHORT).show();
                            }
                        }

                        if (sourceBitmap != null) {
                            // Until a layout pass finds an image there is no cropView; the loaded
                            // bitmap waits in sourceBitmap until the layout pass asked for here
                            // creates the view.
                            if (cropView != null) {
                                // Refitting first gives setBounds the box for the new image's
                                // proportions.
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
                        // Any other exception during loading finishes the screen with no result.
                        finish();
                    }
                } else {
                    Toast.makeText(HandCropImageActivityLandScape.this, "Unable to get image", Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the landscape layout; the view ids looked up below must exist in it.
        setContentView(R.layout.activity_hand_crop_image_land_scape);

        try {
            if(getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }

            cropContainer = findViewById(R.id.relative);
            final RelativeLayout handLayout = findViewById(R.id.hand_layout);
            TextView okButton = findViewById(R.id.ib_ok);
            TextView galleryButton = findViewById(R.id.ib_gallery);

            // Crop work is tied to the end of this animation, so it happens after the bounce
            // completes.
            bounceAnimation = AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.bounce);
            bounceAnimation.setAnimationListener(new Animation.AnimationListener() {
                // Keeps the most recently written output file; its path is what goes into the
                // result.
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

                            // No points means no outline has been drawn, so the user is prompted
                            // and nothing is saved.
                            if (cropView.getCropPoints().size() == 0) {
                                Toast.makeText(HandCropImageActivityLandScape.this, "Please draw Something",
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }

                            resultBitmap = cropView.createCroppedBitmap();

                            if (resultBitmap != null) {
                                // A single fixed file name in the cache directory, overwritten by
                                // each successful crop.
                                file = new File(
                                        getApplicationContext().getCacheDir(),
                                        "finalResult.png");
                                FileOutputStream out = null;

                                try {
                                    out = new FileOutputStream(file);
                                    // Quality 100 is ignored for PNG, which is lossless.
                                    resultBitmap.compress(
                                            Bitmap.CompressFormat.PNG, 100, out);
                                    out.flush();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Toast.makeText(HandCropImageActivityLandScape.this,
                                            "Failed to crop , try again",
                                            Toast.LENGTH_SHORT).show();
                                    // The stream is closed in finally before returning, and the
                                    // screen stays open without a result.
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

                                // The absolute path goes back under "final_hand_crop" for the
                                // caller to read.
                                Intent intent = new Intent();
                                intent.putExtra("final_hand_crop",
                                        file.getAbsolutePath());
                                setResult(RESULT_OK, intent);
                                finish();

                            } else {
                                Toast.makeText(HandCropImageActivityLandScape.this,
                                        "Failed to crop , try again",
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // This branch means no CropView has been created yet, because no
                            // layout pass has found a bitmap.
                            Toast.makeText(HandCropImageActivityLandScape.this,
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
                // Starting the animation is all the click does; the crop follows in
                // onAnimationEnd.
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
            // The caller must supply the image path; a missing one finishes the screen.
            final String path = extras.getString("hand_crop_imagePath");
            if (path != null) {
                // Loads with the same 800-then-512 fallback used for gallery picks.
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
                            Toast.makeText(HandCropImageActivityLandScape.this, "Less memory", Toast.LENGTH_SHORT).show();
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
                        // Reaching 360 resets to 0.
                        rotationDegrees += 90;
                        if (rotationDegrees == 360) {
                            rotationDegrees = 0;
                        }
                        int width = sourceBitmap.getWidth();
                        int height = sourceBitmap.getHeight();
                        Matrix m = new Matrix();
                        // Rotating 90 degrees about the center makes createBitmap return an image
                        // with swapped dimensions, 1600x900 becoming 900x1600, filtered for
                        // smoother edges.
                        m.postRotate(90.0f, width / 2, height / 2);
                        sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, width, height, m, true);

                        // The box must be refitted to the new proportions before the CropView gets
                        // the rotated bitmap and its bounds.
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
                                // hand_layout gives the space available; cropContainer is not
                                // measured because layoutCropView changes its size.
                                containerWidth = handLayout.getWidth();
                                containerHeight = handLayout.getHeight();
                                // Removing the listener once the CropView is made keeps later
                                // layout passes from adding duplicates; until an image has loaded,
                                // each layout pass tries again.
                                if (sourceBitmap != null) {
                                    // The listener is removed before addView so the layout that
                                    // call triggers cannot enter this branch a second time.
                                    handLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    layoutCropView();
                                    // Needs the container size recorded above and the box just
                                    // computed from it.
                                    cropView = new CropView(HandCropImageActivityLandScape.this, sourceBitmap, cropWidth, cropHeight);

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
                    // Clears the traced points so a new outline can be drawn on the same image.
                    cropView.clearPoints();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
