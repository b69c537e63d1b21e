/*
 * Exercises BleCentral against Robolectric's GATT client, driving the client callbacks by hand.
 * Each test connects through connect(), which fixes native ID 7 and clears the connection's
 * reports, and most tests then build two services with discover(). Handles are numbered from 1 in
 * discovery order across both services, as the field comments lay out. Reads, writes, MTU and RSSI
 * requests go through one queue that waits for the matching callback. Results reach native as
 * recorded calls, so each test compares the exact list and its order.
 */
package com.quavorio.jbl.pro.connect;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class BleCentralTest extends NativeSide {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final UUID SERVICE_A = UUID.fromString("0000fe00-0000-1000-8000-00805f9b34fb");
    private static final UUID SERVICE_B = UUID.fromString("0000fe10-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    /**
     * Created before any client exists, so refresh, MTU and pairing can also be tested in this
     * unconnected state.
     */
    private final BleCentral central = new BleCentral(ADDRESS, activity);
    // Service A (handle 1): a characteristic (2) with its CCCD (3).
    private final BluetoothGattService serviceA = new BluetoothGattService(SERVICE_A, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    /**
     * The platform property bits READ 0x02, WRITE 0x08 and NOTIFY 0x10 add up to the 26 that
     * discovery reports for this characteristic.
     */
    private final BluetoothGattCharacteristic characteristic = characteristic(serviceA, 0xfe01, PROPERTY_READ | PROPERTY_WRITE | PROPERTY_NOTIFY, new byte[]{1, 2});
    private final BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
    // Service B (handle 4): a readable characteristic the device answers late (5), a write-only one (6).
    private final BluetoothGattService serviceB = new BluetoothGattService(SERVICE_B, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    /**
     * Readable but with no value; its read is answered only when the test calls
     * onCharacteristicRead itself.
     */
    private final BluetoothGattCharacteristic late = characteristic(serviceB, 0xfe11, PROPERTY_READ, null);
    /**
     * Has no read property, so a read of handle 6 fails to start in the queue test.
     */
    private final BluetoothGattCharacteristic writeOnly = characteristic(serviceB, 0xfe12, PROPERTY_WRITE, null);
    private BluetoothGatt gatt;
    private BluetoothGattCallback callback;

    /**
     * Puts the 16-bit number into the base UUID, e.g. 0xfe01 gives
     * 0000fe01-0000-1000-8000-00805f9b34fb, and adds the characteristic to the service so that
     * discovery finds it.
     */
    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, int uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", uuid)), properties, 0);
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    private void connect() {
        assertTrue(central.connect());
        // connect() must open exactly one client on the device; its callback is the one the tests
        // call directly.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        callback = shadowOf(gatt).getGattCallback();
        // Marks the client as connected and sets the RSSI value that later readRssi calls report
        // as -60.
        shadowOf(gatt).notifyConnection(ADDRESS);
        shadowOf(gatt).setRssi(-60);
        // Every report carries nativeID as its first value, here 7; clearing calls afterwards
        // drops whatever the connection itself produced.
        central.nativeID = 7;
        calls.clear();
    }

    /** Discovers both services and returns what reached native. */
    private List<String> discover() {
        // The CCCD starts at {0, 0}, so both descriptor discovery and the later descriptor read
        // report [0, 0].
        cccd.setValue(new byte[]{0, 0});
        characteristic.addDescriptor(cccd);
        shadowOf(gatt).addDiscoverableService(serviceA);
        shadowOf(gatt).addDiscoverableService(serviceB);
        // One call reports all services together. Each later discoverServiceDetails call then
        // reports one service's characteristics and descriptors and assigns their handles.
        assertTrue(central.discoverServices());
        assertTrue(central.discoverServiceDetails(SERVICE_A.toString()));
        assertTrue(central.discoverServiceDetails(SERVICE_B.toString()));
        // Copies the list before clearing it, so a test can check the discovery output yet start
        // its own checks from an empty list.
        List<String> reported = new ArrayList<>(calls);
        calls.clear();
        return reported;
    }

    @Test
    public void connectionStatesReachNativeWithMappedStatus() {
        connect();
        // With nativeID 0 the state change is not forwarded, which the empty list confirms.
        central.nativeID = 0;
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertTrue(calls.isEmpty());
        central.nativeID = 7;
        // Each pair is the GATT status passed in and the status native receives: {8, 5} means 8
        // arrives as 5, while GATT_SUCCESS 0 and 133 pass unchanged. The trailing 2 is
        // STATE_CONNECTED.
        for (int[] mapping : new int[][]{{0, 0}, {8, 5}, {257, 1}, {19, 6}, {20, 6}, {21, 6}, {22, 7}, {133, 133}}) {
            calls.clear();
            callback.onConnectionStateChange(gatt, mapping[0], BluetoothProfile.STATE_CONNECTED);
            assertEquals(List.of("connectionStateChange 7 " + mapping[1] + " 2"), calls);
        }
    }

    @Test
    public void disconnectClearsEntriesAndClient() {
        connect();
        discover();
        central.disconnect();
        // Disconnect reports status 0 and state 0 even though the test fires no callback.
        assertEquals(List.of("connectionStateChange 7 0 0"), calls);
        assertTrue(shadowOf(gatt).isClosed());
        // After disconnect the discovered handles are gone and there is no client, so the read of
        // handle 2 and the refresh are both refused.
        assertFalse(central.readCharacteristic(2));
        assertFalse(central.refreshDeviceCache());
        // An address that cannot be parsed makes connect return false.
        assertFalse(new BleCentral("not an address", activity).connect());
    }

    @Test
    public void discoveryReportsServicesThenOneBasedHandles() {
        connect();
        List<String> reported = discover();
        // A service string that is not a UUID is refused.
        assertFalse(central.discoverServiceDetails("not a uuid"));
        String a = SERVICE_A.toString(), b = SERVICE_B.toString();
        List<BluetoothGattService> services = gatt.getServices();
        // servicesDiscovered lists the UUIDs in the client's order, each followed by a space. A
        // characteristic report gives service, handle, UUID, properties and value, and a
        // descriptor report also names its characteristic. Each service ends with its first and
        // last handle: 1 3 for A, 4 6 for B. A characteristic with no value reports null.
        assertEquals(List.of("servicesDiscovered 7 0 " + services.get(0).getUuid() + " " + services.get(1).getUuid() + " ",
                "characteristicDiscovered 7 " + a + " 2 " + characteristic.getUuid() + " 26 [1, 2]",
                "descriptorDiscovered 7 " + a + " " + characteristic.getUuid() + " 3 " + CCCD + " [0, 0]",
                "serviceDetailDiscoveryFinished 7 " + a + " 1 3",
                "characteristicDiscovered 7 " + b + " 5 " + late.getUuid() + " 2 null",
                "characteristicDiscovered 7 " + b + " 6 " + writeOnly.getUuid() + " 8 null",
                "serviceDetailDiscoveryFinished 7 " + b + " 4 6"), reported);
    }

    @Test
    public void readsAndWritesReachNative() {
        connect();
        discover();
        // Each call only has to be accepted; the expected list shows that the reports arrive in
        // request order.
        assertTrue(central.readCharacteristic(2));
        assertTrue(central.writeCharacteristic(2, new byte[]{9}, 0));
        assertTrue(central.readDescriptor(3));
        // Writing {1, 0} to the CCCD also turns on local notifications, and that record comes
        // before descriptorWritten.
        assertTrue(central.writeDescriptor(3, new byte[]{1, 0}));
        characteristic.setValue(new byte[]{5});
        // A change notification is reported with the value passed in, here [5].
        callback.onCharacteristicChanged(gatt, characteristic, new byte[]{5});
        // A write callback with status 257 reaches native as serviceError on handle 2 with type 5.
        callback.onCharacteristicWrite(gatt, characteristic, 257);
        assertEquals(List.of("characteristicRead 7 2 [1, 2]", "characteristicWritten 7 2 [9]",
                "descriptorRead 7 3 [0, 0]", "gatt.setCharacteristicNotification true",
                "descriptorWritten 7 3 [1, 0]", "characteristicChanged 7 2 [5]", "serviceError 7 2 5"), calls);
    }

    @Test
    public void queueRunsOneOperationAtATimeAndSkipsOneThatFailsToStart() {
        connect();
        discover();
        // Handle 5 gets no answer until the test calls back, handle 6 cannot be read, and handle 2
        // waits behind both, so nothing has reached native yet.
        assertTrue(central.readCharacteristic(5));
        assertTrue(central.readCharacteristic(6));
        assertTrue(central.readCharacteristic(2));
        assertTrue(calls.isEmpty());
        late.setValue(new byte[]{3});
        // Answering handle 5 frees the queue. Handle 6 then fails to start and is skipped without
        // a report, and handle 2 runs after it.
        callback.onCharacteristicRead(gatt, late, BluetoothGatt.GATT_SUCCESS);
        assertEquals(List.of("characteristicRead 7 5 [3]", "characteristicRead 7 2 [1, 2]"), calls);
    }

    @Test
    public void authenticationFailuresReachNativeAsErrorsAndTheQueueMovesOn() {
        connect();
        discover();
        int status = BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION;
        // One failure for each kind of operation, all with GATT_INSUFFICIENT_AUTHENTICATION.
        List<Runnable> failures = List.of(() -> callback.onCharacteristicRead(gatt, late, status),
                () -> callback.onCharacteristicWrite(gatt, characteristic, status),
                () -> callback.onDescriptorRead(gatt, cccd, status), () -> callback.onDescriptorWrite(gatt, cccd, status));
        // Each round queues a read of handle 5 with an RSSI read behind it, then fires one failure
        // callback. The RSSI report after each error shows that the queue moved on.
        for (Runnable failure : failures) {
            assertTrue(central.readCharacteristic(5));
            assertTrue(central.readRssi());
            failure.run();
        }
        String rssi = "remoteRssiReceived 7 0 -60";
        // The error type differs by operation: 5 for characteristic read and write, 6 for
        // descriptor read, 3 for descriptor write. The handle is that of the characteristic or
        // descriptor named in the callback.
        assertEquals(List.of("serviceError 7 5 5", rssi, "serviceError 7 2 5", rssi,
                "serviceError 7 3 6", rssi, "serviceError 7 3 3", rssi), calls);
    }

    @Test
    public void cccdFlagBitsEnableLocalNotifications() {
        connect();
        discover();
        // Only the two low bits of the first byte decide: 0x01, 0x02 and 0x03 enable local
        // notifications, while 0x00 and 0x04 disable them.
        for (int flag : new int[]{0x01, 0x02, 0x03, 0x00, 0x04}) central.writeDescriptor(3, new byte[]{(byte) flag, 0});
        String on = "gatt.setCharacteristicNotification true", off = "gatt.setCharacteristicNotification false";
        assertEquals(List.of(on, on, on, off, off), calls.stream().filter(call -> call.startsWith("gatt.")).collect(Collectors.toList()));
    }

    @Test
    public void handlesOutOfRangeAreRefused() {
        connect();
        discover();
        // The discovered handles run from 1 to 6. Handles 0 and 7 lie outside that range and are
        // refused for characteristics and descriptors alike, with nothing reaching native.
        assertFalse(central.readCharacteristic(0));
        assertFalse(central.writeCharacteristic(7, new byte[]{1}, 0));
        assertFalse(central.readDescriptor(7));
        assertFalse(central.writeDescriptor(0, new byte[]{1}));
        assertTrue(calls.isEmpty());
    }

    @Test
    public void rssiReachesNativeAlsoAfterAReadThatFailedToStart() {
        connect();
        // With no callback set, the first RSSI read gets no answer. It must not block the second
        // read, which reports exactly once.
        shadowOf(gatt).setGattCallback(null);
        assertTrue(central.readRssi());
        shadowOf(gatt).setGattCallback(callback);
        assertTrue(central.readRssi());
        assertEquals(List.of("remoteRssiReceived 7 0 -60"), calls);
    }

    @Test
    public void mtuRequestReachesTheClientAndTheQueueMovesOnAfterIt() {
        // With no client, an MTU request is refused.
        assertFalse(central.requestMtu(247));
        connect();
        assertTrue(central.requestMtu(247));
        assertTrue(central.readRssi());
        // The RSSI read stays queued behind the MTU request until onMtuChanged arrives.
        assertEquals(List.of("gatt.requestMtu 247"), calls);
        callback.onMtuChanged(gatt, 247, BluetoothGatt.GATT_SUCCESS);
        assertEquals(List.of("gatt.requestMtu 247", "remoteRssiReceived 7 0 -60"), calls);
    }

    @Test
    public void pairsUnpairsAndReportsFinalBondStatesOfThisDevice() {
        central.nativeID = 7;
        // Lets the shadow's bond creation succeed, so pairDevice returns true and the pair state
        // becomes BOND_BONDED.
        shadowOf(device).setCreatedBond(true);
        assertTrue(central.pairDevice());
        assertEquals(BluetoothDevice.BOND_BONDED, central.getPairState());
        assertTrue(central.unpairDevice());
        assertEquals(BluetoothDevice.BOND_NONE, central.getPairState());

        // Only this device's final states are forwarded: BOND_BONDED (12) and BOND_NONE (10).
        // BOND_BONDING and another device's bond are ignored, and nothing arrives after
        // unRegisterReceiver.
        bond(device, BluetoothDevice.BOND_BONDED);
        bond(device, BluetoothDevice.BOND_BONDING);
        bond(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB"), BluetoothDevice.BOND_BONDED);
        bond(device, BluetoothDevice.BOND_NONE);
        central.unRegisterReceiver();
        bond(device, BluetoothDevice.BOND_BONDED);
        assertEquals(List.of("pairingStateChange 7 12", "pairingStateChange 7 10"), calls);
    }

    private void bond(BluetoothDevice device, int state) {
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        // Idling the main looper delivers the broadcast before the next step runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refreshAsksTheClientOnlyWhenThereIsOne() {
        // Before connect there is no client, so refresh returns false and leaves no gatt.refresh
        // record.
        assertFalse(central.refreshDeviceCache());
        connect();
        assertTrue(central.refreshDeviceCache());
        assertEquals(List.of("gatt.refresh"), calls);
    }
}
