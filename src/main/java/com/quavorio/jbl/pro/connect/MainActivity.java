/*
 * Hosts the Qt activity and bridges it to native code through its native methods, which report
 * focus regain, storage-permission completion, update availability and window-inset changes. In
 * onCreate it stores itself in a static field, picks a sensor-locked orientation from the screen
 * size class and installs the inset listener. The size-class choice is kept in DEVICE_ORIENTATION,
 * which isDeviceTablet later reads. The inset listener only forwards changes after getInsets has
 * once read real insets and set insetsInitialized, so native code must poll getInsets before it
 * receives change callbacks.
 */
package com.quavorio.jbl.pro.connect;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.quavorio.RQLogger.LoggerHelper;

import org.qtproject.qt.android.bindings.QtActivity;

public class MainActivity extends QtActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback
{

    /**
     * Set in onCreate, so getMainActivity returns null to static callers until the activity has
     * been created.
     */
    public static MainActivity mainActivityInstance = null;
    /**
     * Set only by getInsets after a non-null read. Until then the inset listener logs changes but
     * does not forward them to native code.
     */
    private static boolean insetsInitialized = false;
    private static final String TAG = "MainActivity";
     private static final int REQUEST_STORAGE_PERMISSION = 100;
    /**
     * Starts as portrait and is overwritten in onCreate with landscape for large and xlarge
     * screens. It therefore marks the device class, not the current rotation.
     */
    public static int DEVICE_ORIENTATION = Configuration.ORIENTATION_PORTRAIT;
    private MediaSessionManager mediaSessionManager;
    private MediaController mediaController;

    public static MainActivity getMainActivity()
    {
        Log.d(TAG, "getMainActivity");
        return mainActivityInstance;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivityInstance = this;
        Log.d(TAG, "onCreate");

        Context context = getApplicationContext();
        Window window = this.getWindow();
        window.getDecorView().setBackgroundColor(0xff181c21);
        // Masking keeps only the size bits. The SIZE constants rise from small to xlarge, so the
        // >= LARGE test matches both large and xlarge screens.
        int screenSize = context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE)
        {
            // 7inch Screen
            DEVICE_ORIENTATION = Configuration.ORIENTATION_LANDSCAPE;
            Log.d(TAG, "primary orientation :" + DEVICE_ORIENTATION);
            // Sensor landscape lets the device turn between both landscape sides but never into
            // portrait.
            mainActivityInstance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else
        {
            DEVICE_ORIENTATION = Configuration.ORIENTATION_PORTRAIT;
            Log.d(TAG, "primary orientation :" + DEVICE_ORIENTATION);
            mainActivityInstance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Installs the listener only on API 35 and later. On older releases the call does nothing.
        setupNotifyInsets();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only regaining focus is reported to native code; losing focus is ignored.
        if (hasFocus) {
            // The activity has regained focus
            Log.d(TAG, "Window regained focus");
            appInFocus();
        }
    }

    public void sleepMode(boolean value)
    {
        // Window flags must be changed on the UI thread, so the change is posted there when this
        // is called from another thread, such as Qt's. Passing true keeps the screen on; false
        // lets it time out normally.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (true == value)
                {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                else
                {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });

    }

    public native void appInFocus();

    public boolean setLandscapeOrientation()
    {
        Context context = getApplicationContext();
        // The current orientation is read only for logging. The request is made every time, and
        // the method returns true whether or not the screen actually rotates.
        int orientation = context.getResources().getConfiguration().orientation;
        System.out.println("MainActivity in landscape "+ orientation);

        MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        System.out.println("MainActivity in landscape orientation completed");
        return true;
    }

    public boolean setPortraitOrientation()
    {
        Context context = getApplicationContext();
        int orientation = context.getResources().getConfiguration().orientation;
        System.out.println("MainActivity in portrait "+ orientation);

        MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        System.out.println("MainActivity in portrait orientation completed");
        return true;
    }

    public native void storagePermissionRequestCompleted();
    /**
     * If both permissions are already held, native code is told at once. Otherwise the system
     * dialog is raised, and native code hears back later from onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        // Check if the permissions are already granted
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)&&
                (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
         {
            Log.d(TAG, "requestStoragePermission storage permission result received");
            storagePermissionRequestCompleted();
            Toast.makeText(MainActivity.this, "Storage permission Granted", Toast.LENGTH_LONG).show();

        }
        else  {
            // Request the permissions if not granted
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_STORAGE_PERMISSION);
            Toast.makeText(MainActivity.this, "Storage permission Granted", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are left to the superclass.
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // Indices 0 and 1 follow the order of the array passed to requestPermissions: read
            // first, then write.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
            {
                Toast.makeText(MainActivity.this, "Storage permission Granted", Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(MainActivity.this, "Storage permission is required to access and save your data.", Toast.LENGTH_LONG).show();
            }
            Log.d(TAG, "onRequestPermissionsResult storage permission result received");
            // Native code is notified whether the permissions were granted or denied, so it has to
            // check the permissions itself. LoggerHelper then receives the same result.
            storagePermissionRequestCompleted();
            LoggerHelper.handlePermissionResult(requestCode, permissions, grantResults);
        }

    }

    public static native void newUpdateAvailable(long finalNativePointer, boolean status);

    /**
     * Runs asynchronously. The native pointer is passed back unchanged in newUpdateAvailable so
     * native code can find the object that asked.
     */
    public static void checkForUpdate(Activity activity, final long finalNativePointer) {

        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                // Only UPDATE_AVAILABLE yields true; every other availability state reports false.
                boolean status = (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) ? true : false;
                newUpdateAvailable(finalNativePointer, status);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // A failed lookup is reported as no update, so native code gets a reply in either
                // case.
                newUpdateAvailable(finalNativePointer, false);
            }
        });
    }

    public boolean isDeviceTablet()
    {
        // Depends on the size class chosen in onCreate, so a large-screen device reports true even
        // while held in portrait.
        boolean isTablet = (DEVICE_ORIENTATION == Configuration.ORIENTATION_LANDSCAPE) ? true : false;
        System.out.println("MainActivity isTablet ::  " + isTablet);
        return isTablet;
    }

    // Reports system bar and display cutout insets (in dp) to native code whenever they change
    public void setupNotifyInsets() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            View decorView = getWindow().getDecorView();
            decorView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                    float density = getResources().getDisplayMetrics().density;
                    // Pixels divided by the float density give truncated dp. For example, 67 px at
                    // density 2.625 is 25.52, which becomes 25.
                    int left = (int)(insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()).left / density);
                    int top = (int)(insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()).top / density);
                    int right = (int)(insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()).right / density);
                    int bottom = (int)(insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()).bottom / density);

                    Log.d("Insets", "left: " + left + " top: " + top + " right: " + right + " bottom: " + bottom);

                    if (insetsInitialized)
                        notifyInsetsChanged(left, top, right, bottom);
                    // Passing the insets on to the view's own handling keeps normal inset dispatch
                    // working.
                    return view.onApplyWindowInsets(insets);
                }
            });
        }
    }

    /**
     * Returns left, top, right and bottom in dp. All four stay 0 if the app targets below API 35,
     * the device runs below API 35, or the root insets are still null, for example before the view
     * is attached.
     */
    public static int[] getInsets(Activity activity) {

        int[] insetsArray = {0,0,0,0};

        if (activity.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {

                    WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
                    if (insets != null)
                    {
                        Insets systemInsets = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                        float dpi = getDpi(activity);
                        insetsArray[0] = convertToDp(systemInsets.left, dpi);
                        insetsArray[1] = convertToDp(systemInsets.top, dpi);
                        insetsArray[2] = convertToDp(systemInsets.right, dpi);
                        insetsArray[3] = convertToDp(systemInsets.bottom, dpi);
                        // Setting this flag is what enables the listener's change notifications.
                        insetsInitialized = true;
                    }
            }
        }
        return insetsArray;
    }

    private static int convertToDp(int insetValue, float dpi) {
        // Divides by densityDpi over the 160 baseline and rounds rather than truncates. At 420
        // dpi, 67 px gives 67*160/420 = 25.52, which rounds to 26, while the listener reports 25
        // for the same pixels.
        return Math.round(insetValue * DisplayMetrics.DENSITY_DEFAULT / dpi);
    }

    private static float getDpi (Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return metrics.densityDpi;
    }
    private static native void notifyInsetsChanged(int left, int top, int right, int bottom);
}
