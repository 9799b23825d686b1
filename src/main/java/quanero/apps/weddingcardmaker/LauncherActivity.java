/*
 * Home screen that wires four buttons to the next screens and sends the back key to the exit page.
 * Storage permission setup runs first in onCreate, and the permission result is handed back to the
 * same helper in onRequestPermissionsResult. The three shape buttons share openShapeImages and
 * differ only in the key they pass. Each screen start is wrapped in its own try, so a failure is
 * printed and the home screen stays open.
 */
package quanero.apps.weddingcardmaker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import quanero.apps.weddingcardmaker.exitpage_new.ExitActivity;
import quanero.apps.weddingcardmaker.permissions.StoragePermissionHelper;

/**
 * Home screen: opens the background gallery of each card shape and My Creations; back opens the
 * exit page.
 */
public class LauncherActivity extends AppCompatActivity {

    /**
     * ExitActivity polls this until the exit ads file it reads (its adsFilePath) is there.
     */
    public static boolean isExitAdsDownloaded() {
        // Only the file's existence is checked, not its contents, so an empty file counts as
        // downloaded.
        return new File(Environment.getExternalStorageDirectory() + "/.Visu/scripts/vs_exitAds.txt").exists();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        try {
            // Runs before any button is wired; if it throws, the outer catch skips every
            // setOnClickListener below and no button responds.
            StoragePermissionHelper.initialize(this, getString(R.string.app_name));

            // key 1, 2 and 3 are ShapeImagesActivity's horizontal, vertical and square galleries
            findViewById(R.id.horizontal_button).setOnClickListener(v -> openShapeImages(1));
            findViewById(R.id.vertical_button).setOnClickListener(v -> openShapeImages(2));
            findViewById(R.id.square_button).setOnClickListener(v -> openShapeImages(3));
            findViewById(R.id.my_creations_button).setOnClickListener(v -> {
                try {
                    startActivity(new Intent(LauncherActivity.this, FinalCreationsActivity.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openShapeImages(int key) {
        try {
            Intent intent = new Intent(LauncherActivity.this, ShapeImagesActivity.class);
            // From this screen "main" is always true and "key" is always 1, 2 or 3, as set by the
            // three shape buttons.
            intent.putExtra("main", true);
            intent.putExtra("key", key);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The helper gets the same arguments that reached this method, with a listener that does
        // nothing on either callback.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Nothing waits on the grant here; the helper only needs the result to finish its request.
        StoragePermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults, new StoragePermissionHelper.PermissionListener() {
            @Override
            public void onRequestGranted() {
            }

            @Override
            public void onPermissionGranted(StoragePermissionHelper.PermissionType permissionType) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the default back handling never runs here.
        try {
            startActivity(new Intent(LauncherActivity.this, ExitActivity.class));
            // Finishing after the start takes the home screen off the back stack, so backing out
            // of the exit page does not return here.
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
