/*
 * Checks that BleScanner starts an LE scan filtered on one service UUID, forwards each found
 * device to native, and ends the scan on stop. It also checks that a malformed UUID is logged
 * rather than thrown.
 */
package com.quavorio.jbl.pro.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.os.ParcelUuid;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class BleScannerTest extends NativeSide {
    private static final String SERVICE = "0000fe00-0000-1000-8000-00805f9b34fb";
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Test
    public void scansForTheServiceAndReportsEachResult() {
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Speaker");
        shadowOf(device).setBluetoothClass(new BluetoothClass(0x240414));
        ShadowBluetoothLeScanner le = shadowOf(adapter.getBluetoothLeScanner());
        ScanRecord record = ScanRecord.parseFromBytes(new byte[]{3, 3, 0x00, (byte) 0xfe});
        // A result with no device is added first; only the second result, which has a device, is
        // expected to reach native.
        le.addScanResult(new ScanResult(null, record, -50, 0));
        le.addScanResult(new ScanResult(device, record, -40, 0));

        BleScanner scanner = new BleScanner();
        scanner.startScanning(SERVICE);
        // Scan results are delivered on the main looper, so it is idled before the calls are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ParcelUuid.fromString(SERVICE), le.getActiveScans().get(0).scanFilters().get(0).getServiceUuid());
        // The scan record bytes are passed through raw as signed Java bytes, so 0xfe shows as -2.
        // The last value is the result's RSSI, -40.
        assertEquals(List.of("deviceFoundCallback [3, 3, 0, -2] 00:11:22:33:44:55 Speaker 1044 -40"), calls);
        scanner.stopScanning();
        assertTrue(le.getActiveScans().isEmpty());
    }

    @Test
    public void malformedUuidIsLoggedNotThrown() {
        new BleScanner().startScanning("not a uuid");
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        // A malformed UUID starts no scan and leaves an error log under the BleScanner tag.
        assertTrue(ShadowLog.getLogsForTag("BleScanner").stream().anyMatch(log -> log.msg.startsWith("ERROR: startScanning()")));
    }
}
