/*
 * Holds one node of a GATT attribute list, where type says which of service, characteristic or
 * descriptor is set; a new entry starts as UNKNOWN_TYPE with all three null.
 */
package com.quavorio.jbl.pro.connect;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

public class GattEntry {
    public enum GattEntryType {
        SERVICE_TYPE,
        CHARACTERISTIC_TYPE,
        DESCRIPTOR_TYPE,
        UNKNOWN_TYPE
    }

    public GattEntry() {
        type = GattEntryType.UNKNOWN_TYPE;
        service = null;
        characteristic = null;
        descriptor = null;
        // -1 marks the end handle as not set.
        endHandle = -1;
    }

    public GattEntryType type;
    public BluetoothGattService service;
    public BluetoothGattCharacteristic characteristic;
    public BluetoothGattDescriptor descriptor;
    public int endHandle;
}
