/*
 * Checks A2dpAudioStatus under Robolectric. Each test changes system Bluetooth and media-route
 * state through shadows, then reads back both the object's answers and the native calls that
 * NativeSide records. Every test builds a fresh activity, so the adapter, device and router fields
 * belong to that test's Robolectric environment. Broadcasts take effect only once the main looper
 * is idled.
 */
package com.quavorio.jbl.pro.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRouter;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.stream.Collectors;

public class A2dpAudioStatusTest extends NativeSide {
    private static final String ADDRESS = "00:11:22:33:44:55";
    /** The name Robolectric gives its Bluetooth audio route. */
    private static final String ROUTE = "TestBluetoothDevice";
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
    /**
     * The router shadow is where tests add and remove the Bluetooth route that the status object
     * reports on.
     */
    private final MediaRouter router = (MediaRouter) activity.getSystemService(Context.MEDIA_ROUTER_SERVICE);

    @Test
    public void aclLinksReachNative() {
        // The instance is kept only for its side effects: constructing it is enough for ACL
        // broadcasts to reach native.
        new A2dpAudioStatus(activity);
        acl(BluetoothDevice.ACTION_ACL_CONNECTED);
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        assertEquals(List.of("a2dpConnection " + ADDRESS + " true", "a2dpConnection " + ADDRESS + " false"), calls);
    }

    private void acl(String action) {
        activity.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Broadcasts are delivered on the main looper, so idling it runs the receiver before the
        // test checks calls.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectedOnlyWhenA2dpListsTheDeviceAndTheRouteBearsItsName() {
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        // The A2DP proxy is installed before A2dpAudioStatus is created.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        A2dpAudioStatus status = new A2dpAudioStatus(activity);
        shadowOf(router).addBluetoothRoute();
        shadowOf(device).setName(ROUTE);
        // The selected route's name matches the device name, but A2DP does not yet list the
        // device, so the answer is false.
        assertFalse(status.isDeviceConnected(ADDRESS));
        shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED);
        assertTrue(status.isDeviceConnected(ADDRESS));
        // With the name no longer matching the selected route, an A2DP connection alone is not
        // enough.
        shadowOf(device).setName("Other");
        assertFalse(status.isDeviceConnected(ADDRESS));
    }

    @Test
    public void routeChangesReachNative() {
        A2dpAudioStatus status = new A2dpAudioStatus(activity);
        // With no Bluetooth route, the selected route is reported by the name Phone.
        assertEquals("Phone", status.getCurrentRouteName());
        shadowOf(router).addBluetoothRoute();
        assertEquals(ROUTE, status.getCurrentRouteName());
        // distinct() tolerates the same name being reported more than once, but no other name may
        // appear.
        assertEquals(List.of("currentAudioRouteChanged " + ROUTE), calls.stream().distinct().collect(Collectors.toList()));
        shadowOf(router).removeBluetoothRoute();
        assertEquals("Phone", status.getCurrentRouteName());
        assertEquals("currentAudioRouteChanged Phone", calls.get(calls.size() - 1));

        // A live-audio route, such as a wireless display, appears and changes while Phone stays selected.
        calls.clear();
        MediaRouter.UserRouteInfo display = router.createUserRoute(router.createRouteCategory("Displays", false));
        // The supported types are set by reflection so that this user route counts as a live-audio
        // route.
        ReflectionHelpers.setField(display, "mSupportedTypes", MediaRouter.ROUTE_TYPE_LIVE_AUDIO);
        display.setName("Display");
        router.addUserRoute(display);
        display.setName("Display 2");
        assertEquals("Phone", status.getCurrentRouteName());
        // Adding and renaming a route that is not selected must report nothing.
        assertTrue(calls.isEmpty());
    }
}
