package quanero.apps.weddingcardmaker.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes picked photos scaled down so that neither side passes maxSize, keeping the aspect ratio.
 * Callers set maxSize before each load and retry with a smaller one on OutOfMemoryError, so that
 * error is left to reach them.
 */
public class BitmapLoader {

    /**
     * This is shared by every caller, so whatever the last caller set stays in force for the next
     * load.
     */
    public static int maxSize = 800;

    public static Bitmap loadBitmap(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // A missing or undecodable file leaves the bounds unset, and null is returned before any
        // pixels are read.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }

        // Halve while the halved picture is still at least maxSize, so the decode stays above
        // maxSize and the exact scaling below loses no detail.
        int larger = Math.max(bounds.outWidth, bounds.outHeight);
        int sampleSize = 1;
        // 2000 px wide with maxSize 800: 1000 ≥ 800 gives sample 2, then 500 < 800 stops it. The
        // decode is 1000 px wide.
        while (larger / (sampleSize * 2) >= maxSize) {
            sampleSize *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // A decode already within maxSize on both sides is returned unscaled.
        if (width > maxSize || height > maxSize) {
            float scale = Math.min((float) maxSize / width, (float) maxSize / height);
            // Clamping to 1 keeps a very thin picture from rounding a side down to 0, which
            // createScaledBitmap rejects.
            int newWidth = Math.max(1, Math.round(width * scale));
            int newHeight = Math.max(1, Math.round(height * scale));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
            // createScaledBitmap can return the same bitmap when the size is unchanged. Recycling
            // it then would break the result.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    }
}
