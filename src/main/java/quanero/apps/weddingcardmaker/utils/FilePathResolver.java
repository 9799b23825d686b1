/*
 * Maps a picked image's uri to a file path. A file uri gives its own path, and a content uri is
 * queried for the media store's data column. Any other scheme, an empty or null cursor, a missing
 * column or a failed query yields null.
 */
package quanero.apps.weddingcardmaker.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns the uri of a picked image into a file path the bitmap loaders can open.
 */
public class FilePathResolver {

    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;
            try {
                String[] projection = {MediaStore.Images.Media.DATA};
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (column >= 0) {
                        return cursor.getString(column);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // This also runs after the return inside the try, so the cursor is closed on every
                // path.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }
}
