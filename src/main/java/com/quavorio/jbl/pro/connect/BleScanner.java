/*
 * Runs a Bluetooth LE scan limited to one service UUID and forwards each usable result to native
 * code through deviceFoundCallback. startScanning and stopScanning pass the same callback object,
 * mDeviceFoundCallBack, so the scan that was started can be stopped. Both methods log any
 * exception instead of throwing it. Results without a device or without a scan record are dropped.
 */
package com.quavorio.jbl.pro.connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BleScanner {
    private static final String TAG = "BleScanner";

    private BluetoothAdapter mBluetoothAdapter = null;

    public BleScanner(){
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void startScanning(String service_uuid) {
        Log.d(TAG, "startScanning");
        try {
            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();

            List<ScanFilter> filters = new ArrayList<ScanFilter>();
            // fromString throws on a malformed UUID string; the catch below turns that into a
            // warning, and no scan starts.
            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(service_uuid)).build();
            filters.add(filter);

            ScanSettings.Builder scanSettingBuilder = new ScanSettings.Builder();
            // Low-latency mode scans most aggressively, using more power in exchange for faster
            // discovery.
            scanSettingBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            ScanSettings scanSettings = scanSettingBuilder.build();
            // Results arrive asynchronously on mDeviceFoundCallBack and keep arriving until
            // stopScanning passes this same callback.
            scanner.startScan(filters,scanSettings,mDeviceFoundCallBack);
        } catch (Exception e) {
            Log.w(TAG, "ERROR: startScanning() threw exception: " + e.getMessage());
        }
    }

    public void stopScanning(){
        Log.d(TAG, "stopScanning");
        try {
            if(mBluetoothAdapter != null){
                // Stopping requires the same callback instance that was used to start, which is
                // why it is a single final field.
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(mDeviceFoundCallBack);
            }
        } catch (Exception e){
            Log.w(TAG, "ERROR: stopScanning() threw exception: " + e.getMessage());
        }
    }

    private final ScanCallback mDeviceFoundCallBack  = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.d(TAG, "onScanResult");

            BluetoothDevice device = result.getDevice();
            // The raw advertisement bytes are forwarded unparsed; native code receives exactly
            // what the scan record holds.
            byte[] scanRecord = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
            int rssi = result.getRssi();

            if (device == null) {
                Log.w(TAG, "ERROR: BluetoothAdapter.LeScanCallback callback called with null BluetoothDevice");
                return;
            }

            if (scanRecord == null) {
                Log.w(TAG, "ERROR: BluetoothAdapter.LeScanCallback callback called with null scanRecord");
                return;
            }
            // Any exception while reading the device's address, name or class drops this one
            // result instead of escaping the scan callback.
            try {
                device.getUuids();
                // Send device info up to the native side.
                deviceFoundCallback(scanRecord, device.getAddress(), device.getName(), device.getBluetoothClass().getDeviceClass(), rssi);
            }catch (Exception e){
                Log.w(TAG, "added try catch block to avoid crash in android 13");
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Failures are only logged and native code is not told, so a failed scan looks the
            // same to it as a scan that finds nothing.
            super.onScanFailed(errorCode);

            Log.d(TAG, "Device scan failed with " + errorCode);
        }
    };

    public static native void deviceFoundCallback(byte[] scanRecord, String deviceAddress, String deviceName, int deviceClass, int rssi);
}
