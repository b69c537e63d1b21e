/*
 * Tracks Bluetooth audio state for native code from three sources: an A2DP profile proxy obtained
 * asynchronously, system ACL connect and disconnect broadcasts, and the MediaRouter's selected
 * live-audio route. The constructor starts all three. ACL broadcasts go to a2dpConnection with the
 * device address and a connected flag. Route selections update currentRoute and call
 * currentAudioRouteChanged with the route name. isDeviceConnected and getCurrentRouteName both
 * read the cached proxy and route, so their answers are only as fresh as the last callback.
 */
package com.quavorio.jbl.pro.connect;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRouter;

public class A2dpAudioStatus {

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothA2dp bluetoothA2dp;
    private MediaRouter.RouteInfo currentRoute;
    private BluetoothDevice device;
    private MediaRouter mediaRouter;
    private Context mContext;

    public A2dpAudioStatus(Context context) {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The proxy arrives later through profileListener; until then bluetoothA2dp stays null and
        // isDeviceConnected returns false.
        bluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.A2DP);
        mContext = context;

        // Initialize MediaRouter
        mediaRouter = (MediaRouter) mContext.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        // Seeds currentRoute with the route selected right now, since the callback below only
        // reports changes made after registration.
        currentRoute = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO);
        mediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, callback);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // The filter matches ACL links of any remote device, so every connect or disconnect
        // reaches native code, not only those of audio devices.
        context.registerReceiver(mReceiver, filter);
    }

    /**
     * Holds the A2DP proxy while the profile service is bound and sets it back to null on
     * disconnect, so every reader has to check for null.
     */
    private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.A2DP) {
                bluetoothA2dp = (BluetoothA2dp) proxy;
            }
        }
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.A2DP) {
                bluetoothA2dp = null;
            }
        }
    };
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                System.out.println("Connected A2FP device address: " + device.getAddress());
                a2dpConnection(device.getAddress(),true);
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                System.out.println("Disconnected A2FP device address: " + device.getAddress());
                a2dpConnection(device.getAddress(),false);
            }
        }
    };
    /**
     * Only selection-related events update currentRoute and notify native code; every other
     * callback just prints the route name.
     */
    private MediaRouter.Callback callback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo route) {
            // Selected routes, and added or changed routes that are selected, overwrite
            // currentRoute and notify native code, so the latest of these events wins.
            currentRoute = route;
            currentAudioRouteChanged(String.valueOf(route.getName()));
            System.out.println("Route selected: " + route.getName());
        }

        @Override
        public void onRouteUnselected(MediaRouter router, int type, MediaRouter.RouteInfo route) {
            System.out.println("Route unselected: " + route.getName());
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            // An added route counts only if it is already selected, which covers a route that
            // appears already active.
            if (route.isSelected()) {
                currentRoute = route;
                currentAudioRouteChanged(String.valueOf(route.getName()));
            }
            System.out.println("Route added: " + route.getName());
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            System.out.println("Route removed: " + route.getName());
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            if (route.isSelected()) {
                currentRoute = route;
                currentAudioRouteChanged(String.valueOf(route.getName()));
            }
            System.out.println("Route changed: " + route.getName());
        }

        @Override
        public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            System.out.println("Route volume changed: " + route.getName());
        }

        @Override
        public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            System.out.println("Route presentation display changed: " + route.getName());
        }

        @Override
        public void onRouteGrouped(MediaRouter router, MediaRouter.RouteInfo route, MediaRouter.RouteGroup group, int index) {
            System.out.println("Route Grouped changed: " + route.getName());
        }

        @Override
        public void onRouteUngrouped(MediaRouter router, MediaRouter.RouteInfo route, MediaRouter.RouteGroup group) {
            System.out.println("Route Ungrouped changed: " + route.getName());
        }
    };

    public boolean isDeviceConnected(String deviceAddress) {
        // getRemoteDevice returns an object for any valid address, even a device never seen, and
        // the result also overwrites the device field.
        device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        // Requires the A2DP proxy to be bound and the device to be in its connected list, together
        // with the route name check.
        return bluetoothA2dp != null
                && device != null
                && bluetoothA2dp.getConnectedDevices().contains(device) && currentRoute.getName().equals(device.getName());
    }

    public String getCurrentRouteName() {
        if (currentRoute != null) {
            return String.valueOf(currentRoute.getName());
        } else {
            // Placeholder text returned instead of null when no route is cached.
            return "No route selected";
        }
    }

    /**
     * Implemented natively; the ACL receiver calls it with the device address and true on connect,
     * false on disconnect.
     */
    public native void a2dpConnection(String deviceAddress, boolean connected);
    public native void currentAudioRouteChanged(String devicename);
}
