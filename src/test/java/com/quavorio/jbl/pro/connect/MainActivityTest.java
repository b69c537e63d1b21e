/*
 * Checks MainActivity: orientation chosen by screen size, focus reports, the keep-screen-on flag,
 * rotation, the storage permission flow, update checks and window insets. Each test gets a fresh
 * controller that has run the full setup lifecycle. Native reports are compared through
 * NativeSide's recorded calls, and the storage tests also expect LoggerHelper's completion report
 * to follow the activity's.
 */
package com.quavorio.jbl.pro.connect;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.view.InsetsState;
import android.view.ViewRootImpl;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.quavorio.RQLogger.LoggerHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.List;

public class MainActivityTest extends NativeSide {
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    @Test
    public void phoneLaunchesInPortrait() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(activity.isDeviceTablet());
        // getMainActivity returns the instance that was just set up.
        assertSame(activity, MainActivity.getMainActivity());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenLaunchesInLandscape() {
        // The large qualifier makes the activity count as a tablet and pick sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(activity.isDeviceTablet());
    }

    @Test
    public void eachFocusGainReachesNative() {
        calls.clear();
        // Losing focus reports nothing; only the gain is reported.
        controller.windowFocusChanged(false);
        controller.windowFocusChanged(true);
        assertEquals(List.of("appInFocus"), calls);
    }

    @Test
    public void sleepModeSetsAndClearsKeepScreenOn() {
        // sleepMode(true) sets FLAG_KEEP_SCREEN_ON on the window, and sleepMode(false) clears it
        // again.
        activity.sleepMode(true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        activity.sleepMode(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void rotates() {
        assertTrue(activity.setLandscapeOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(activity.setPortraitOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void storagePermissionAlreadyGrantedNotifiesAtOnce() throws Exception {
        // With both permissions already granted, no request is shown and completion is reported at
        // once.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        requestStoragePermission();
        // LoggerHelper's own request path reports its completion as well.
        LoggerHelper.requestStoragePermission(activity);
        assertEquals(List.of("storagePermissionRequestCompleted", "LoggerHelper.storagePermissionRequestCompleted"), calls);
    }

    @Test
    public void storagePermissionIsRequestedThenEitherResultNotifies() throws Exception {
        requestStoragePermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Both storage permissions are asked for in one request with code 100, and nothing is
        // reported until a result arrives.
        assertEquals(100, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);
        assertTrue(calls.isEmpty());

        // Granted and denied results under code 100 both complete the request. The four results
        // together must produce exactly two activity-then-LoggerHelper completion pairs.
        activity.onRequestPermissionsResult(100, STORAGE, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(100, STORAGE, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        activity.onRequestPermissionsResult(7, STORAGE, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        LoggerHelper.handlePermissionResult(7, STORAGE, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        String both = "storagePermissionRequestCompleted LoggerHelper.storagePermissionRequestCompleted";
        assertEquals(both + " " + both, String.join(" ", calls));
    }

    /**
     * The method is not public, so the test calls it through reflection.
     */
    private void requestStoragePermission() throws Exception {
        Method request = MainActivity.class.getDeclaredMethod("requestStoragePermission");
        request.setAccessible(true);
        request.invoke(activity);
    }

    @Test
    public void updateIsReportedOnlyWhenTheStoreOffersANewerVersion() {
        // The pointer comes back unchanged as the first value of newUpdateAvailable, so each
        // report matches its check. 42 runs under the default offer, 43 with the store offering
        // version 1, and 44 with no offer and the app's own package removed, which must still
        // report false.
        MainActivity.checkForUpdate(activity, 42);
        AppUpdateManager.setOfferedVersionCode(1);
        MainActivity.checkForUpdate(activity, 43);
        AppUpdateManager.setOfferedVersionCode(-1);
        shadowOf(activity.getPackageManager()).removePackage(activity.getPackageName());
        MainActivity.checkForUpdate(activity, 44);
        // Idling the main looper before the check lets every pending answer arrive.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("newUpdateAvailable 42 false", "newUpdateAvailable 43 true", "newUpdateAvailable 44 false"), calls);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void insetsAreReadInDpAndForwardedOnlyOnceRead() {
        // At xxhdpi there are 3 px per dp, so the 63 px status bar is 21 dp. The 131 px navigation
        // bar is 43.67 dp, which getInsets returns as 44.
        setBars(63, 131);
        // Nothing is reported yet, because the insets have not been read.
        assertTrue(calls.isEmpty());
        assertArrayEquals(new int[]{0, 21, 0, 44}, MainActivity.getInsets(activity));
        // Once getInsets has run, a change is forwarded: 66 px gives 22 dp, and the same 131 px
        // arrives in the report as 43.
        setBars(66, 131);
        assertEquals(List.of("notifyInsetsChanged 0 22 0 43"), calls);
    }

    /** The system reports status and navigation bars of these heights, in px. */
    private void setBars(int top, int bottom) {
        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        // Copies the controller's current state so that only the two bar frames change.
        InsetsState state = new InsetsState(root.getInsetsController().getState(), true);
        Rect frame = state.getDisplayFrame();
        // The status bar runs down from the top edge by top px; the navigation bar takes the last
        // bottom px of the display frame.
        state.getOrCreateSource(1, WindowInsets.Type.statusBars()).setFrame(0, 0, frame.right, top);
        state.getOrCreateSource(2, WindowInsets.Type.navigationBars()).setFrame(0, frame.bottom - bottom, frame.right, frame.bottom);
        // Delivering the new state and idling lets the activity's insets handling run before the
        // test checks calls.
        root.getInsetsController().onStateChanged(state);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
