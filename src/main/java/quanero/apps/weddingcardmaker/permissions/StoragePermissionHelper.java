/*
 * Handles the WRITE_EXTERNAL_STORAGE runtime permission through static methods and static shared
 * state. initialize records the app name used in messages and, on API 23 and up, may request the
 * permission with code 34, keeping the requested types in pendingPermissions. requestPermission
 * runs the caller's callback at once when access is already allowed. Otherwise it shows a custom
 * rationale dialog or asks directly with code 33. The host activity must forward its
 * onRequestPermissionsResult here with a listener. Code 34 reports grants per type, while code 33
 * reports a grant or, on denial, shows a toast or a prompt that opens the app's settings page.
 */
package quanero.apps.weddingcardmaker.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class StoragePermissionHelper {

    public enum PermissionType {
        WRITE
    }

    public interface PermissionListener {
        void onRequestGranted();

        void onPermissionGranted(PermissionType permissionType);
    }

    public interface PermissionCallback {
        void onGranted();
    }

    /**
     * Set by initialize and requestPermission from the API level. Until one of them runs it is
     * false, so isPermissionMissing returns false.
     */
    private static boolean needsRuntimePermission;

    /**
     * Types asked for by initialize's code-34 request, in the same order as the permission array,
     * so result i maps to entry i. Each call to initialize replaces it with a new list.
     */
    private static ArrayList<PermissionType> pendingPermissions;
    private static String appName = "Smart Tools";
    /**
     * Built from the default appName when the class loads. updateRationaleMessage rebuilds it
     * after initialize sets the name, since this concatenation is not recomputed on its own.
     */
    private static String rationaleMessage = "To Use this feature, please allow "+appName+" to Access Storage";

    /**
     * Reset to 0 by requestPermission. The code-33 follow-ups (granted callback, toast, settings
     * prompt) run only while it is 0.
     */
    private static int showPrompts = 0;

    public static void initialize(Activity activity, String name) {
        StoragePermissionHelper.appName = name;
        updateRationaleMessage();

        // Runtime permissions start at API 23 (M); below that nothing is asked and
        // pendingPermissions stays empty.
        needsRuntimePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

        pendingPermissions = new ArrayList<>();

        if (!needsRuntimePermission) {
            return;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean first_time = sp.getBoolean("first_time", true);

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is false both before any request and after the
            // user chose not to be asked again. first_time is therefore what lets the first launch
            // ask; later launches ask only while a rationale is due.
            if (first_time || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                pendingPermissions.add(PermissionType.WRITE);
            }
        }

        if (pendingPermissions.size() > 0) {
            requestPermissionsFor(activity, pendingPermissions);
        }

        if (first_time) {
            // Cleared only after the request above, so the first-run request has already been
            // made.
            sp.edit().putBoolean("first_time", false).apply();
        }
    }

    private static void updateRationaleMessage() {
        rationaleMessage = "To use this feature, please allow "+appName+" to Access storage";
    }

    /**
     * Runs the callback at once when the API level needs no runtime grant or access is already
     * allowed. Otherwise the callback is not run here, and the outcome arrives through
     * onRequestPermissionsResult with code 33.
     */
    public static void requestPermission(Activity activity, PermissionCallback callback)
    {
        try {
            needsRuntimePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

            if (!needsRuntimePermission || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                callback.onGranted();
            }else {
                showPrompts = 0;
               showRationaleDialog(activity, rationaleMessage);
            }
        } catch (Exception e) {
            // After a failure the callback runs only if storage is in fact allowed.
            if (!isPermissionMissing(activity))
                callback.onGranted();
            e.printStackTrace();
        }
    }

    public static boolean isPermissionMissing(Activity activity) {
        return needsRuntimePermission && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults, PermissionListener listener) {
        // An empty result array, as the platform reports when the request is interrupted, is
        // ignored.
        if (grantResults.length == 0) {
            return;
        }

        if (requestCode == 34) {
            try {
                for (int i = 0; i < permissions.length; i++) {
                    // Relies on pendingPermissions matching the order of the last code-34 request.
                    // If the list is shorter, the handler below treats a single granted result as
                    // WRITE.
                    PermissionType type = pendingPermissions.get(i);
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        listener.onPermissionGranted(type);
                    }
                }
            }
            catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    listener.onPermissionGranted(PermissionType.WRITE);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }	else if (requestCode == 33) {

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(showPrompts == 0)
                    listener.onRequestGranted();
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // A denial while a rationale is still due means the user can be asked again, so
                // only a toast is shown. A denial without one, for example after choosing not to
                // be asked again, leads to the settings prompt instead.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
                    String message = null;

                    if(showPrompts == 0)
                        message = "Sorry..please allow storage permission in app settings";

                    if (message != null)
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

                } else {
                    if(showPrompts == 0)
                        showSettingsPrompt(activity, "You need to allow Access to Storage to use this feature");
                }
            }
        }
    }

    /**
     * Fills the permission array in list order, which is the order onRequestPermissionsResult uses
     * to map results back to types.
     */
    private static void requestPermissionsFor(Activity activity, ArrayList<PermissionType> permissionTypes) {
        if (permissionTypes.size() > 0) {
            String[] permissions = new String[permissionTypes.size()];
            for (int i = 0; i < permissionTypes.size(); i++) {
                PermissionType type = permissionTypes.get(i);
                if (type == PermissionType.WRITE) {
                    permissions[i] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                }
            }

            ActivityCompat.requestPermissions(activity, permissions, 34);
        }
    }

    private static void showRationaleDialog(Context context, String message)
    {
        // The context is cast without a check, so callers must pass an Activity.
        Activity activity = (Activity)context;

        // The custom dialog appears only when the platform says a rationale is due; otherwise the
        // permission is requested straight away with code 33.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            Dialog rationaleDialog = new Dialog(activity);
            rationaleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            rationaleDialog.setCanceledOnTouchOutside(true);
            rationaleDialog.setCancelable(true);

            LinearLayout mainLayout = new LinearLayout(activity);
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            mainLayout.setBackgroundColor(Color.WHITE);

            LinearLayout contentLayout = new LinearLayout(activity);
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            contentLayout.setBackgroundColor(Color.WHITE);
            contentLayout.setPadding(20,20,20,20);

            LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            contentLayoutParams.setMargins(0,20,0,10);

            TextView messageTextView = new TextView(activity);
            messageTextView.setLayoutParams(contentLayoutParams);
            messageTextView.setTextColor(Color.BLACK);
            messageTextView.setGravity(Gravity.CENTER);
            contentLayout.addView(messageTextView);

            LinearLayout buttonsLayout = new LinearLayout(activity);
            buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
            buttonsLayout.setBackgroundColor(Color.WHITE);
            // With a weight sum of 2 and each button at weight 1 with zero width, the two buttons
            // split the row equally.
            buttonsLayout.setWeightSum(2);

            LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonLayoutParams.setMargins(0,30,0,30);
            buttonsLayout.setLayoutParams(buttonLayoutParams);

            TextView notNowTextView = new TextView(activity);
            notNowTextView.setText("Not Now");
            notNowTextView.setTextSize(20);
            notNowTextView.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
            notNowTextView.setTextColor(Color.parseColor("#009688"));
            notNowTextView.setGravity(Gravity.CENTER);
            notNowTextView.setTypeface(Typeface.DEFAULT_BOLD);
            buttonsLayout.addView(notNowTextView);

            TextView continueTextView = new TextView(activity);
            continueTextView.setText("Continue");
            continueTextView.setTextSize(20);
            continueTextView.setTypeface(Typeface.DEFAULT_BOLD);
            continueTextView.setGravity(Gravity.CENTER);
            continueTextView.setTextColor(Color.parseColor("#009688"));
            continueTextView.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));

            buttonsLayout.addView(continueTextView);

            contentLayout.addView(buttonsLayout);
            rationaleDialog.setContentView(contentLayout);

            messageTextView.setText(message);
            notNowTextView.setOnClickListener(v ->
            {
                rationaleDialog.dismiss();
                // Not Now only dismisses and shows a toast; no request is made and the caller's
                // callback does not run.
                Toast.makeText(activity, "Sorry..please allow storage permission in app settings", Toast.LENGTH_SHORT).show();
            });

            continueTextView.setOnClickListener(v ->
            {
                try{
                    rationaleDialog.dismiss();
                } finally {
                    // The request sits in finally so it is made even if dismiss throws. It is
                    // posted 100 ms later on the calling thread's looper, after the dialog has
                    // closed.
                    new Handler().postDelayed(()-> ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},33),100);
                }

            });

            rationaleDialog.show();
        }
        else
        {
            ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},33);
        }
    }

    private static void showSettingsPrompt(Activity activity, String rationale) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        // OK opens this app's settings page, and Cancel only closes the alert.
        alert.setMessage(rationale).setTitle(appName).setPositiveButton("OK", (dialog, which) -> openAppSettings(activity)).setNegativeButton("Cancel", null).create().show();
    }

    private static void openAppSettings(Activity activity) {
        if (activity == null)
            return;

        Intent applicationSettingsIntent = new Intent();
        applicationSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        applicationSettingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The package: URI points the details screen at this app.
        applicationSettingsIntent.setData(Uri.parse("package:" + activity.getPackageName()));
        // NEW_TASK starts the settings screen in its own task. NO_HISTORY and EXCLUDE_FROM_RECENTS
        // keep it out of the history stack once left and out of recents.
        applicationSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        applicationSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        applicationSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(applicationSettingsIntent);
        Toast.makeText(activity, "Click on Permissions", Toast.LENGTH_LONG).show();
    }
}
