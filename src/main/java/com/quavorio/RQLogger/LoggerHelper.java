/*
 * Checks read and write external storage permissions for an activity and then calls a native
 * method once the outcome is known. If both permissions are already granted, it logs, notifies
 * native code and shows a toast. Otherwise it asks the system, and the activity must pass the
 * result to handlePermissionResult, which logs the outcome and then notifies native code.
 */
package com.quavorio.RQLogger;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class LoggerHelper {
    private static final String TAG = "LoggerHelper";
    /**
     * Request code passed to requestPermissions; handlePermissionResult ignores any callback whose
     * code differs, so both paths depend on this one value.
     */
    public static final int REQUEST_STORAGE_PERMISSION = 100;

    // Method to request storage permissions
    public static void requestStoragePermission(Activity activity) {
        // Check if permissions are already granted
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Storage permissions already granted");
            // Native code is notified at once here, because no permission request is sent and no
            // system callback will follow.
            notifyPermissionResult();
            Toast.makeText(activity, "Storage permission already granted", Toast.LENGTH_SHORT).show();
        } else {
            // Request permissions if not granted
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_STORAGE_PERMISSION);
        }
    }

    // Method to handle the result of the permission request
    public static void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // Treated as granted only when read (index 0) and write (index 1) are both granted,
            // following the order of the array given to requestPermissions.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Storage permission granted");
            } else {
                Log.d(TAG, "Storage permission denied");
            }
            // Runs for denied as well as granted results, so native code learns that the request
            // finished but not which outcome it had.
            notifyPermissionResult();
        }
    }

    // Notify Qt about the permission result
    private static void notifyPermissionResult() {
        Log.d(TAG, "Notifying Qt about permission result");
        storagePermissionRequestCompleted();
    }
    // Native method to notify Qt code
    private static native void storagePermissionRequestCompleted();
}
