/*
 * Asks the media scanner to index one file: the constructor connects, the connected callback scans
 * the path with a null MIME type so the scanner infers it, and completion disconnects the
 * connection.
 */
package quanero.apps.weddingcardmaker;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private String filePath;
    private MediaScannerConnection scanner;

    public MediaScanner(Context context, String path) {
        filePath = path;
        scanner = new MediaScannerConnection(context, this);
        scanner.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        scanner.scanFile(filePath, null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        scanner.disconnect();
    }
}
