/*
 * Gives every test class one shared, ordered list of outbound calls. The Robolectric shadows
 * listed in @Config replace the app's native-facing methods and three GATT client methods, and
 * each replacement only passes its name and arguments to record. Subclasses inherit the runner and
 * the shadow list, so one list shows reports from all these classes in the order they happened.
 * The list is cleared before each test, and some tests clear it again to drop reports from their
 * own setup.
 */
package com.quavorio.jbl.pro.connect;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.quavorio.RQLogger.LoggerHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the tests: plays the app's native side by recording each call into it, in order, as
 * "name arg1 arg2 ...". Also records what reaches the GATT client that Robolectric's shadow
 * leaves unrecorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeSide.Main.class, NativeSide.Logger.class, NativeSide.Scanner.class,
        NativeSide.Central.class, NativeSide.A2dp.class, NativeSide.Bluetooth.class,
        NativeSide.Location.class, NativeSide.Gatt.class})
public abstract class NativeSide {
    // Static so that shadows, which hold no reference to the test instance, can append to it; it
    // is shared across tests, and only the @Before clear keeps one test's calls out of the next.
    static final List<String> calls = new ArrayList<>();

    @Before
    public void clearCalls() {
        calls.clear();
    }

    // Joins the name and each argument with single spaces. Byte arrays print their contents, and
    // other values print as String.valueOf would, so null appears as null. For example,
    // record("characteristicRead", 7L, 2, new byte[]{1, 2}) gives characteristicRead 7 2 [1, 2].
    static void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name);
        for (Object arg : args) {
            call.append(' ').append(arg instanceof byte[] ? Arrays.toString((byte[]) arg) : arg);
        }
        calls.add(call.toString());
    }

    @Implements(MainActivity.class)
    public static class Main extends ShadowActivity {
        @Implementation protected void appInFocus() { record("appInFocus"); }
        @Implementation protected void storagePermissionRequestCompleted() { record("storagePermissionRequestCompleted"); }
        /**
         * Static reports record the pointer and values as given, e.g. newUpdateAvailable 42 false.
         */
        @Implementation protected static void newUpdateAvailable(long pointer, boolean status) { record("newUpdateAvailable", pointer, status); }
        @Implementation protected static void notifyInsetsChanged(int left, int top, int right, int bottom) { record("notifyInsetsChanged", left, top, right, bottom); }
    }

    @Implements(LoggerHelper.class)
    public static class Logger {
        @Implementation protected static void storagePermissionRequestCompleted() { record("LoggerHelper.storagePermissionRequestCompleted"); }
    }

    @Implements(BleScanner.class)
    public static class Scanner {
        @Implementation
        protected static void deviceFoundCallback(byte[] scanRecord, String address, String name, int deviceClass, int rssi) {
            record("deviceFoundCallback", scanRecord, address, name, deviceClass, rssi);
        }
    }

    @Implements(BleCentral.class)
    public static class Central {
        @Implementation protected void characteristicChanged(long id, int handle, byte[] value) { record("characteristicChanged", id, handle, value); }
        @Implementation protected void characteristicDiscovered(long id, String service, int handle, String uuid, int properties, byte[] value) { record("characteristicDiscovered", id, service, handle, uuid, properties, value); }
        @Implementation protected void characteristicRead(long id, int handle, byte[] value) { record("characteristicRead", id, handle, value); }
        @Implementation protected void characteristicWritten(long id, int handle, byte[] value) { record("characteristicWritten", id, handle, value); }
        @Implementation protected void connectionStateChange(long id, int status, int newState) { record("connectionStateChange", id, status, newState); }
        @Implementation protected void descriptorDiscovered(long id, String service, String characteristic, int handle, String uuid, byte[] value) { record("descriptorDiscovered", id, service, characteristic, handle, uuid, value); }
        @Implementation protected void descriptorRead(long id, int handle, byte[] value) { record("descriptorRead", id, handle, value); }
        @Implementation protected void descriptorWritten(long id, int handle, byte[] value) { record("descriptorWritten", id, handle, value); }
        @Implementation protected void pairingStateChange(long id, int newState) { record("pairingStateChange", id, newState); }
        @Implementation protected void remoteRssiReceived(long id, int status, int rssi) { record("remoteRssiReceived", id, status, rssi); }
        @Implementation protected void serviceDetailDiscoveryFinished(long id, String service, int start, int end) { record("serviceDetailDiscoveryFinished", id, service, start, end); }
        @Implementation protected void servicesDiscovered(long id, int status, String uuids) { record("servicesDiscovered", id, status, uuids); }
        @Implementation protected void serviceError(long id, int handle, int type) { record("serviceError", id, handle, type); }
    }

    @Implements(A2dpAudioStatus.class)
    public static class A2dp {
        @Implementation protected void a2dpConnection(String address, boolean connected) { record("a2dpConnection", address, connected); }
        @Implementation protected void currentAudioRouteChanged(String name) { record("currentAudioRouteChanged", name); }
    }

    @Implements(BluetoothSettings.class)
    public static class Bluetooth {
        @Implementation protected void notifyBluetoothStatus(boolean status) { record("notifyBluetoothStatus", status); }
    }

    @Implements(LocationSettings.class)
    public static class Location {
        @Implementation protected static void locationSettingsChanged(boolean status) { record("locationSettingsChanged", status); }
    }

    /**
     * Robolectric's GATT client, recording the calls its shadow leaves unrecorded; an MTU request
     * waits for the test's onMtuChanged.
     */
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        /**
         * Records the size and returns true without calling onMtuChanged, so the queue stays
         * blocked until the test calls it.
         */
        @Implementation protected boolean requestMtu(int mtu) { record("gatt.requestMtu", mtu); return true; }
        @Implementation protected boolean refresh() { record("gatt.refresh"); return true; }
        @Implementation
        protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
            // Records only the enable flag, not the characteristic, so tests match on true or
            // false alone.
            record("gatt.setCharacteristicNotification", enable);
            return true;
        }
    }
}
