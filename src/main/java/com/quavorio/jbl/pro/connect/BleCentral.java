/*
 * Bridges one remote BLE device to native code: the public methods connect, discover and queue
 * GATT requests, and the GATT callback and a bond-state receiver pass each result to native
 * methods tagged with nativeID. Service details are flattened into the entries list, where an
 * entry's index plus one is the handle native code uses for a service, characteristic or
 * descriptor. Reads, writes, RSSI and MTU requests go through a deque and run one at a time:
 * executeNextTask starts a task and sets taskInProgress, and the matching callback calls
 * taskCompleted to start the next. A disconnect clears the handles and the queue and closes the
 * GATT client, so discovery must run again after each connect before any handle is valid.
 */
package com.quavorio.jbl.pro.connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Hashtable;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;

public class BleCentral {
    private static final String TAG = "BleCentral";
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothGatt mBluetoothGatt = null;
    private String mRemoteDeviceAddress;
    private Context mContext = null;
    /**
     * Maps a service UUID to the index of its SERVICE entry in entries, so the handle lookups can
     * begin scanning right after that service instead of at the start of the list.
     */
    private final Hashtable<UUID, Integer> serviceUuidToEntry = new Hashtable<>();
    /**
     * Flat list of discovered services, characteristics and descriptors in discovery order. Index
     * i is exposed to native code as handle i + 1, and a handle received back is turned into an
     * index by subtracting one.
     */
    private final ArrayList<GattEntry> entries = new ArrayList<>();
    /**
     * Requests waiting to run; executeNextTask takes them from the head, addTask appends at the
     * tail and addTaskFirst pushes at the head.
     */
    private final Deque<PendingTask> pendingTaskQueue = new LinkedBlockingDeque<>();
    /**
     * True while one GATT request is in flight; executeNextTask does nothing while it is set, and
     * only taskCompleted or resetData clear it.
     */
    private boolean taskInProgress = false;
    /**
     * The Bluetooth-standard Client Characteristic Configuration descriptor;
     * executeWriteDescriptor watches for writes to it to switch local notification delivery on or
     * off.
     */
    private final UUID clientCharacteristicConfigurationUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Identifies the native counterpart in every native call; while it is 0 the connection
     * callback and the bond receiver drop their events.
     */
    long nativeID = 0;

    /**
     * Each callback that finishes a queued request ends with taskCompleted so the next queued task
     * can start; onCharacteristicChanged does not, because notifications never enter the queue.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Events that arrive before a native ID is set are dropped, so native code never gets
            // a callback with ID 0.
            if (nativeID == 0) {
                Log.d(TAG, "Native ID not initialised");
                return;
            }
            if (mBluetoothGatt == null) return;
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.d(TAG, "Device Connected");
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    // Handles and queued tasks belong to the closed connection, so they are
                    // cleared before the client is closed. Setting mBluetoothGatt to null lets the
                    // next connect() create a new client instead of reusing this one.
                    resetData();
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                    Log.d(TAG, "Device Disconnected");
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                default:
                    break;
            }

            // Map GATT status codes to the codes expected by the native side
            switch (status) {
                // Success and failure become 0 and 1, a few other listed codes are grouped into
                // the values 5, 6 and 7, and any code not listed is forwarded unchanged after a
                // warning.
                case BluetoothGatt.GATT_SUCCESS:
                    status = 0;
                    break;
                case 8:
                    Log.w(TAG, "Connection Error: Try to delay connect() call after previous activity");
                    status = 5;
                    break;
                case BluetoothGatt.GATT_FAILURE:
                    status = 1;
                    break;
                case 19:
                case 20:
                case 21:
                    status = 6;
                    Log.w(TAG, "The remote host closed the connection");
                    break;
                case 22:
                    status = 7;
                    break;
                default:
                    Log.w(TAG, "Unhandled error code on connectionStateChanged: " + status + " " + newState);
                    break;
            }
            connectionStateChange(nativeID, status, newState);
        }

        @Override
        public final void onServicesDiscovered(BluetoothGatt gatt, int status) {

            // UUIDs are joined with a trailing space each, so two services give "uuid1 uuid2 " and
            // a failed discovery sends an empty string together with its nonzero status.
            StringBuilder serviceUuids = new StringBuilder();
            if (BluetoothGatt.GATT_SUCCESS != status) {
                Log.w(TAG, "Error onServicesDiscovered: " + status);
            } else {
                for (BluetoothGattService service : mBluetoothGatt.getServices()) {
                    serviceUuids.append(service.getUuid().toString()).append(" ");
                }
            }
            servicesDiscovered(nativeID, status, serviceUuids.toString());
        }

        @Override
        public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (BluetoothGatt.GATT_SUCCESS != status) {
                Log.w(TAG, "Error onReadRemoteRssi: " + status);
            } else
                Log.d(TAG, "Remote RSSI received: " + rssi + " dBm");

            // The in-progress flag is cleared only after native code gets the result, and
            // taskCompleted then frees the queue for the next request.
            remoteRssiReceived(nativeID, status, rssi);
            readRSSIInProgress = false;
            taskCompleted();
        }

        @Override
        // Characteristic read completed
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            final byte[] data = characteristic.getValue();
            int handle;
            // An unknown characteristic still calls taskCompleted before returning, so a stray
            // callback cannot leave the queue stuck with taskInProgress set.
            synchronized (this) {
                handle = handleForCharacteristic(characteristic);
                if (handle == -1 || handle >= entries.size()) {
                    Log.w(TAG, "Cannot find characteristic read request for read notification -" + " handle: " + handle + " size: " + entries.size());
                    taskCompleted();
                    return;
                }
            }
            // The three listed statuses only change what is logged; every failure reaches native
            // code as serviceError with the 1-based handle and type code 5.
            if (BluetoothGatt.GATT_SUCCESS != status) {
                if ((status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION ||
                        status == BluetoothGatt.GATT_INSUFFICIENT_AUTHORIZATION ||
                        status == 137)) {
                    Log.w(TAG, "Authentication required (" + status + ")");

                    if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE) {
                        Log.w(TAG, "Lost bonding information");
                    }
                } else {
                    Log.e(TAG, "onCharacteristicRead error " + status);
                }
                serviceError(nativeID, handle + 1, 5);
            } else {
                Log.d(TAG, "Read Response received from " + characteristic.getUuid() + ", value: " + data);
                // handle is an entries index, so the value native code gets is handle + 1, the
                // same number it received from characteristicDiscovered.
                characteristicRead(nativeID, handle + 1, data);
            }
            taskCompleted();
        }

        @Override
        // Characteristic write completed --
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The value is read back from the characteristic object, which executeNextTask loaded
            // with the queued value before starting the write.
            final byte[] value = characteristic.getValue();
            int handle;
            synchronized (this) {
                handle = handleForCharacteristic(characteristic);
                if (handle == -1 || handle >= entries.size()) {
                    Log.w(TAG, "Cannot find characteristic read request for read notification -" + " handle: " + handle + " size: " + entries.size());
                    taskCompleted();
                    return;
                }
            }
            if (BluetoothGatt.GATT_SUCCESS != status) {
                if ((status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION ||
                        status == BluetoothGatt.GATT_INSUFFICIENT_AUTHORIZATION ||
                        status == 137)) {
                    Log.w(TAG, "Authentication required (" + status + ")");

                    if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE)
                        Log.w(TAG, "Lost bonding information");
                } else {
                    Log.e(TAG, "onCharacteristicWrite error " + status);
                }
                // Write failures use the same type code, 5, as read failures, so native code tells
                // them apart only by the request it made.
                serviceError(nativeID, handle + 1, 5);
            } else {
                Log.d(TAG, "Data written to " + characteristic.getUuid() + ", value: " + value);
                characteristicWritten(nativeID, handle + 1, value);
            }
            taskCompleted();
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            final byte[] data = descriptor.getValue();
            int handle;
            synchronized (this) {
                handle = handleForDescriptor(descriptor);
                if (handle == -1 || handle >= entries.size()) {
                    Log.w(TAG, "Cannot find descriptor read request for read notification -" + " handle: " + handle + " size: " + entries.size());
                    taskCompleted();
                    return;
                }
            }
            if (BluetoothGatt.GATT_SUCCESS != status) {
                if ((status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION ||
                        status == BluetoothGatt.GATT_INSUFFICIENT_AUTHORIZATION ||
                        status == 137)) {
                    Log.w(TAG, "Authentication required (" + status + ")");

                    if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE)
                        Log.w(TAG, "Lost bonding information");
                } else {
                    Log.e(TAG, "onDescriptorRead error " + status);
                }
                // Descriptor reads report failure with type code 6 and descriptor writes with type
                // code 3.
                serviceError(nativeID, handle + 1, 6);

            } else {
                Log.d(TAG, "Read Response received from descriptor " + descriptor.getUuid() + ", value: " + data);
                descriptorRead(nativeID, handle + 1, data);
            }
            taskCompleted();
        }

        @Override
        // Descriptor write completed --
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            final byte[] value = descriptor.getValue();
            int handle;
            synchronized (this) {
                handle = handleForDescriptor(descriptor);
                if (handle == -1 || handle >= entries.size()) {
                    Log.w(TAG, "Cannot find descriptor write request for write notification -" + " handle: " + handle + " size: " + entries.size());
                    taskCompleted();
                    return;
                }
            }
            if (BluetoothGatt.GATT_SUCCESS != status) {
                if ((status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION ||
                        status == BluetoothGatt.GATT_INSUFFICIENT_AUTHORIZATION ||
                        status == 137)) {
                    Log.w(TAG, "Authentication required (" + status + ")");

                    if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE)
                        Log.w(TAG, "Lost bonding information");
                } else {
                    Log.e(TAG, "onDescriptorWrite error " + status);
                }
                serviceError(nativeID, handle + 1, 3);
            } else {
                Log.d(TAG, "Data written to descr. " + descriptor.getUuid() + ", value: " + value);
                descriptorWritten(nativeID, handle + 1, value);
            }
            taskCompleted();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue();
            // Not synchronized and not part of the queue: a notification can arrive at any time,
            // and one that matches no discovered entry is logged and dropped.
            int handle = handleForCharacteristic(characteristic);
            if (handle == -1) {
                Log.w(TAG, "onCharacteristicChanged: cannot find handle");
                return;
            }
            characteristicChanged(nativeID, handle + 1, value);
        }

        @Override
        public final void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
            // Only logged; the negotiated MTU is not passed to native code, and the callback only
            // frees the queue for the next task.
            if (status != BluetoothGatt.GATT_SUCCESS)
                Log.e(TAG, "onMtuChanged error: " + status + ", mtu: " + mtu);
            else
                Log.d(TAG, "MTU changed to: " + mtu);
            taskCompleted();
        }
    };

    /**
     * Scans forward from the entry after the characteristic's service and compares by object
     * identity, so it finds only the same instance stored by discoverServiceDetails. It returns -1
     * for null, for a service never detailed or when nothing matches; the scan is not limited to
     * that service's block of entries.
     */
    private int handleForCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) return -1;
        Integer serviceEntry = serviceUuidToEntry.get(characteristic.getService().getUuid());
        if (serviceEntry == null) return -1;
        try {
            for (int index = serviceEntry + 1; index < entries.size(); index++) {
                GattEntry entry = entries.get(index);
                if (entry == null) continue;
                switch (entry.type) {
                    case CHARACTERISTIC_TYPE:
                        if (entry.characteristic == characteristic) {
                            return index;
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            return -1;
        }
        return -1;
    }

    /**
     * Same forward identity scan as handleForCharacteristic, keyed by the service that owns the
     * descriptor's characteristic and matching only DESCRIPTOR entries.
     */
    private int handleForDescriptor(BluetoothGattDescriptor descriptor) {
        if (descriptor == null) return -1;
        Integer serviceEntry = serviceUuidToEntry.get(descriptor.getCharacteristic().getService().getUuid());
        if (serviceEntry == null) return -1;
        try {
            for (int index = serviceEntry + 1; index < entries.size(); index++) {
                GattEntry entry = entries.get(index);
                if (entry == null) continue;
                switch (entry.type) {
                    case DESCRIPTOR_TYPE:
                        if (entry.descriptor == descriptor) {
                            return index;
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            return -1;
        }
        return -1;
    }

    /**
     * Forwards bond changes for this device only; the intermediate bonding state is skipped, so
     * native code gets BOND_NONE or BOND_BONDED.
     */
    private final BroadcastReceiver mBondingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final BluetoothDevice _device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // skip other devices
            if (_device == null || !_device.getAddress().equals(mRemoteDeviceAddress) || nativeID == 0)
                return;

            final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            if (bondState == BluetoothDevice.BOND_NONE || bondState == BluetoothDevice.BOND_BONDED)
                pairingStateChange(nativeID, bondState);
        }
    };

    public BleCentral(String address, Context context) {

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mContext = context;
        mRemoteDeviceAddress = address;
        //Register broadcast receiver
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // The receiver stays registered on the context until unRegisterReceiver is called.
        mContext.registerReceiver(mBondingReceiver, filter);
    }

    // Connect to the remote Device via its address
    public boolean connect() {

        // No adapter is present when the default-adapter lookup in the constructor returned null.
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "Invalid Bluetooth Adapter");
            return false;
        }

        BluetoothDevice device;
        try {
            device = mBluetoothAdapter.getRemoteDevice(mRemoteDeviceAddress);
        } catch (IllegalArgumentException exception) {
            Log.w(TAG, "Remote address is not valid: " + mRemoteDeviceAddress);
            return false;
        }
        // Connect only if there is no GATT client yet
        if (mBluetoothGatt == null) {

            // On API 23 and later the LE transport is requested explicitly; autoConnect is false,
            // so the connection is attempted once rather than waiting for the device to appear.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            else
                mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        }

        // true means a client exists or a connection attempt was started; the outcome arrives
        // later through onConnectionStateChange.
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        if (mBluetoothGatt == null) return;

        mBluetoothGatt.disconnect();
    }

    public boolean discoverServices() {
        if (mBluetoothGatt == null) return false;
        // Only starts discovery; the service list arrives in onServicesDiscovered, which must come
        // before any call to discoverServiceDetails.
        return mBluetoothGatt.discoverServices();
    }

    // Private method for retrieving a discovered service via its UUID string
    private BluetoothGattService serviceForUUID(String uuid) {
        // A malformed UUID string makes UUID.fromString throw IllegalArgumentException, which the
        // catch block in discoverServiceDetails turns into a false result.
        UUID serviceUuid = UUID.fromString(uuid);
        if (serviceUuid != null) {
            for (BluetoothGattService service : mBluetoothGatt.getServices()) {
                if (service.getUuid().equals(serviceUuid)) {
                    return service;
                }
            }
        }
        return null;
    }

    /**
     * Appends the service, then each characteristic followed by its descriptors, and tells native
     * code each handle as it is assigned. Example with entries empty, one service, characteristic
     * A holding one descriptor and characteristic B: service index 0 (handle 1), A index 1 (handle
     * 2), its descriptor index 2 (handle 3), B index 3 (handle 4), then
     * serviceDetailDiscoveryFinished(start 1, end 4). A UUID that matches no discovered service
     * adds nothing and still returns true.
     */
    synchronized public boolean discoverServiceDetails(String uuid) {
        try {
            if (mBluetoothGatt == null) return false;
            BluetoothGattService service = serviceForUUID(uuid);
            if (service != null) {
                int serviceEntry = 0;
                GattEntry _gattEntry = new GattEntry();
                _gattEntry.type = GattEntry.GattEntryType.SERVICE_TYPE;
                _gattEntry.service = service;
                entries.add(_gattEntry);
                serviceEntry = entries.size() - 1;
                serviceUuidToEntry.put(service.getUuid(), serviceEntry);

                // positionCounter mirrors the index of the entry just appended, so positionCounter
                // + 1 is the handle of that entry.
                int positionCounter = serviceEntry;
                for (BluetoothGattCharacteristic discoveredCharacteristic : service.getCharacteristics()) {
                    positionCounter++;
                    GattEntry entry = new GattEntry();
                    entry.type = GattEntry.GattEntryType.CHARACTERISTIC_TYPE;
                    entry.characteristic = discoveredCharacteristic;
                    entries.add(entry);
                    String characteristicUuid = discoveredCharacteristic.getUuid().toString();
                    String serviceUuid = discoveredCharacteristic.getService().getUuid().toString();
                    characteristicDiscovered(nativeID, serviceUuid, positionCounter + 1, characteristicUuid, discoveredCharacteristic.getProperties(), discoveredCharacteristic.getValue());

                    for (BluetoothGattDescriptor descriptor : discoveredCharacteristic.getDescriptors()) {
                        positionCounter++;

                        GattEntry descriptorEntry = new GattEntry();
                        descriptorEntry.type = GattEntry.GattEntryType.DESCRIPTOR_TYPE;
                        descriptorEntry.descriptor = descriptor;
                        entries.add(descriptorEntry);
                        descriptorDiscovered(nativeID, discoveredCharacteristic.getService().getUuid().toString(), discoveredCharacteristic.getUuid().toString(), positionCounter + 1, descriptor.getUuid().toString(), descriptor.getValue());
                    }
                }

                // endHandle keeps the last entry index of this service, while native code is sent
                // that index plus one.
                _gattEntry.endHandle = positionCounter;
                serviceDetailDiscoveryFinished(nativeID, service.getUuid().toString(), serviceEntry + 1, positionCounter + 1);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean writeCharacteristic(int handle, byte[] value, int type) {
        if (mBluetoothGatt == null) return false;
        GattEntry _gattEntry;
        try {
            // Handles are 1-based, so handle 0 or a handle past the end throws and returns false
            // before anything is queued. The entry's type is not checked; a handle naming a
            // non-characteristic entry is queued and then dropped when its null characteristic
            // fails to execute.
            _gattEntry = entries.get(handle - 1);

        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            return false;
        }

        PendingTask _task = new PendingTask();
        _task.type = PendingTask.TaskType.WRITE_CHARACTERISTIC;
        _task.value = value;
        _task.entry = _gattEntry;
        // Maps the native write type: 1 to no-response, 2 to signed, and any other value to the
        // default acknowledged write.
        switch (type) {
            case 1:
                _task.writeType = android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
                break;
            case 2:
                _task.writeType = android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_SIGNED;
                break;
            default:
                _task.writeType = android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
                break;
        }
        if (!addTask(_task)) {
            Log.w(TAG, "Cannot add characteristic write request for " + handle + " to queue");
            return false;
        }
        return true;
    }

    public boolean writeDescriptor(int handle, byte[] value) {
        if (mBluetoothGatt == null) return false;
        GattEntry _gattEntry;
        try {
            _gattEntry = entries.get(handle - 1);

        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            return false;
        }

        PendingTask _task = new PendingTask();
        _task.type = PendingTask.TaskType.WRITE_DESCRIPTOR;
        _task.value = value;
        _task.entry = _gattEntry;

        if (!addTask(_task)) {
            Log.w(TAG, "Cannot add descriptor write request for " + handle + " to queue");
            return false;
        }
        return true;
    }

    private boolean readRSSIInProgress = false;

    /**
     * A true result only means the request was queued; the RSSI and its status arrive through
     * remoteRssiReceived.
     */
    public boolean readRssi() {
        if (mBluetoothGatt == null) return false;
        PendingTask _task = new PendingTask();
        _task.type = PendingTask.TaskType.READ_RSSI;

        if (!addTask(_task)) {
            Log.w(TAG, "Cannot add read Rssi request to queue");
            return false;
        }
        return true;
    }

    /**
     * Queued ahead of the tasks already waiting, so the size is negotiated before them. The result
     * arrives in onMtuChanged.
     */
    public boolean requestMtu(int mtu) {
        if (mBluetoothGatt == null) return false;
        PendingTask _task = new PendingTask();
        _task.type = PendingTask.TaskType.REQUEST_MTU;
        _task.mtu = mtu;

        if (!addTaskFirst(_task)) {
            Log.w(TAG, "Cannot add MTU request to queue");
            return false;
        }
        return true;
    }

    public boolean readCharacteristic(int handle) {
        if (mBluetoothGatt == null) return false;
        GattEntry _gattEntry;
        try {
            _gattEntry = entries.get(handle - 1);

        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            return false;
        }

        PendingTask _task = new PendingTask();
        _task.type = PendingTask.TaskType.READ_CHARACTERISTIC;
        _task.entry = _gattEntry;
        if (!addTask(_task)) {
            Log.w(TAG, "Cannot add characteristic read request for " + handle + " to queue");
            return false;
        }
        return true;
    }

    public boolean readDescriptor(int handle) {
        if (mBluetoothGatt == null) return false;
        GattEntry _gattEntry;
        try {
            _gattEntry = entries.get(handle - 1);

        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            return false;
        }

        PendingTask _task = new PendingTask();
        _task.type = PendingTask.TaskType.READ_DESCRIPTOR;
        _task.entry = _gattEntry;
        if (!addTask(_task)) {
            Log.w(TAG, "Cannot add descriptor read request for " + handle + " to queue");
            return false;
        }
        return true;
    }

    public boolean pairDevice() {
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "Invalid Bluetooth Adapter");
            return false;
        }

        try {
            BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(mRemoteDeviceAddress);
            // Only starts bonding; the outcome reaches native code through the bond-state
            // receiver.
            return bluetoothDevice.createBond();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public boolean unpairDevice() {
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "Invalid Bluetooth Adapter");
            return false;
        }

        try {
            BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(mRemoteDeviceAddress);
            // removeBond is looked up by reflection because it is not part of the public
            // BluetoothDevice API; any failure to find or call it returns false.
            Method m = bluetoothDevice.getClass().getMethod("removeBond", (Class[]) null);
            return (boolean) m.invoke(bluetoothDevice, (Object[]) null);
        } catch (Exception e) {
            Log.w(TAG, "An exception occurred while unpairing device", e);
            return false;
        }
    }

    public void unRegisterReceiver() {
        mContext.unregisterReceiver(mBondingReceiver);
    }


    /**
     * Returns a BluetoothDevice bond-state constant, or -1 when there is no adapter or the address
     * is rejected.
     */
    public int getPairState() {
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "Invalid Bluetooth Adapter");
            return -1;
        }

        try {
            BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(mRemoteDeviceAddress);
            return bluetoothDevice.getBondState();
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    public boolean refreshDeviceCache() {
        if (mBluetoothGatt == null) return false;
        Log.d(TAG, "Refreshing device cache");
        try {
            // The hidden BluetoothGatt refresh method is called by reflection; any exception is
            // logged and the result is false.
            Method m = mBluetoothGatt.getClass().getMethod("refresh");
            return (boolean) m.invoke(mBluetoothGatt);
        } catch (final Exception e) {
            Log.w(TAG, "An exception occurred while refreshing device", e);
        }
        return false;
    }

    // Private methods executing queued tasks

    private boolean executeReadCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null || characteristic == null) return false;
        // A characteristic without the read property is not sent; the false result makes
        // executeNextTask move on, so native code gets no callback for that request.
        int charaProp = characteristic.getProperties();
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            return false;
        }
        Log.d(TAG, "Read characteristic " + characteristic.getUuid());
        return mBluetoothGatt.readCharacteristic(characteristic);
    }

    private boolean executeWriteCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null || characteristic == null) return false;
        int charaProp = characteristic.getProperties();
        // Either write property is accepted; the write type set by executeNextTask then decides
        // whether the remote acknowledges.
        if ((charaProp &
                (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            return false;
        }
        Log.d(TAG, "Write characteristic " + characteristic.getUuid() + " (" + characteristic.getWriteType() + ")");
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    private boolean executeReadDescriptor(BluetoothGattDescriptor descriptor) {
        if (mBluetoothGatt == null || descriptor == null) return false;
        Log.d(TAG, "Read descriptor " + descriptor.getUuid());
        return mBluetoothGatt.readDescriptor(descriptor);
    }

    private boolean executeWriteDescriptor(BluetoothGattDescriptor descriptor) {
        if (mBluetoothGatt == null || descriptor == null) return false;
        //Here we need to check if descriptor is for enabling notifications
        if (descriptor.getUuid().compareTo(clientCharacteristicConfigurationUuid) == 0) {
            boolean enable = false;
            int flag = descriptor.getValue()[0] & 0xFF;
            // Bit 0 enables notifications and bit 1 indications; for example the value {0x02,
            // 0x00} gives flag 2, bit 1 is set and enable is true, while {0x00, 0x00} turns
            // delivery off.
            if (((flag & 0x1) == 0x1) || (((flag >> 1) & 0x1) == 0x1)) {
                enable = true;
            }
            if (!mBluetoothGatt.setCharacteristicNotification(descriptor.getCharacteristic(), enable))
                Log.w(TAG, "Cannot set characteristic notification");
            Log.d(TAG, "Enable notifications: " + enable);
        }
        Log.d(TAG, "Write descriptor " + descriptor.getUuid());
        return mBluetoothGatt.writeDescriptor(descriptor);
    }

    private boolean executeReadRssi() {
        if (mBluetoothGatt == null) return false;
        // The flag is set before the call so a second queued RSSI task is skipped while one is
        // pending, and it is cleared at once if the request could not start.
        readRSSIInProgress = true;
        boolean started = mBluetoothGatt.readRemoteRssi();
        if (!started) readRSSIInProgress = false;
        return started;
    }

    private boolean executeRequestMtu(int mtu) {
        if (mBluetoothGatt == null) return false;
        Log.d(TAG, "Request MTU.");
        return mBluetoothGatt.requestMtu(mtu);
    }

    // Private method for adding new task to queue
    private boolean addTaskFirst(PendingTask task) {
        // The deque is created without a capacity bound, so addFirst only throws when
        // Integer.MAX_VALUE tasks are waiting. A task already in flight still finishes first; the
        // pushed task runs next.
        try {
            pendingTaskQueue.addFirst(task);
            executeNextTask();
            return true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean addTask(PendingTask task) {
        // Starts the task at once when nothing is in flight; otherwise it waits for the running
        // task's callback.
        boolean success = pendingTaskQueue.add(task);
        executeNextTask();
        return success;
    }

    private void cancelQueue() {
        pendingTaskQueue.clear();
    }

    /**
     * Called from GATT callbacks and after a failed start; it frees the single in-flight slot and
     * pulls the next task.
     */
    private synchronized void taskCompleted() {
        taskInProgress = false;
        executeNextTask();
    }

    private synchronized void executeNextTask() {
        if (taskInProgress) return;
        PendingTask _task;

        // remove() throws on an empty deque, which ends the chain of task starts until another
        // task is added.
        try {
            _task = pendingTaskQueue.remove();
        } catch (Exception e) {
            return;
        }

        boolean result = false;

        // The slot is taken before the request starts, so a callback arriving on another thread
        // sees the task as running.
        taskInProgress = true;

        switch (_task.type) {
            case READ_CHARACTERISTIC:
                result = executeReadCharacteristic(_task.entry.characteristic);
                break;
            case WRITE_CHARACTERISTIC:
                BluetoothGattCharacteristic characteristic = _task.entry.characteristic;
                if (characteristic != null) {
                    // The queued value and write type are loaded into the shared characteristic
                    // object only now, so several queued writes to one characteristic do not
                    // overwrite each other's data while they wait.
                    characteristic.setValue(_task.value);
                    characteristic.setWriteType(_task.writeType);
                }
                result = executeWriteCharacteristic(characteristic);
                break;
            case READ_DESCRIPTOR:
                result = executeReadDescriptor(_task.entry.descriptor);
                break;
            case WRITE_DESCRIPTOR:
                BluetoothGattDescriptor descriptor = _task.entry.descriptor;
                if (descriptor != null) {
                    descriptor.setValue(_task.value);
                }
                result = executeWriteDescriptor(descriptor);
                break;
            case READ_RSSI:
                // A pending RSSI read leaves result false, so this task is dropped and the queue
                // moves on.
                if (!readRSSIInProgress)
                    result = executeReadRssi();
                break;
            case REQUEST_MTU:
                result = executeRequestMtu(_task.mtu);
                break;
            case UNKNOWN_TASK:
                Log.d(TAG, "Unknown Task added, skipping this task");
                break;
            default:
                break;

        }
        // A request that did not start gets no GATT callback, so the queue is advanced here;
        // otherwise it would stop with taskInProgress left set.
        if (!result) {
            Log.d(TAG, "Task execution failed. Performing next task");
            taskCompleted();
        }
    }

    /**
     * Runs on disconnect; after it every handle held by native code is stale until
     * discoverServiceDetails fills entries again.
     */
    private synchronized void resetData() {
        serviceUuidToEntry.clear();
        entries.clear();
        pendingTaskQueue.clear();
        taskInProgress = false;
    }

    // Native Methods..
    public native void characteristicChanged(long nativeId, int handle, byte[] value);

    public native void characteristicDiscovered(long nativeId, String serviceUuid, int handle, String characteristicUuid, int properties, byte[] value);

    public native void characteristicRead(long nativeId, int handle, byte[] value);

    public native void characteristicWritten(long nativeId, int handle, byte[] value);

    public native void connectionStateChange(long nativeId, int status, int newState);

    public native void descriptorDiscovered(long nativeId, String serviceUuid, String characteristicUuid, int handle, String descriptorUuid, byte[] value);

    public native void descriptorRead(long nativeId, int handle, byte[] value);

    public native void descriptorWritten(long nativeId, int handle, byte[] value);

    public native void pairingStateChange(long nativeId, int newState);

    public native void remoteRssiReceived(long nativeId, int status, int rssi);

    public native void serviceDetailDiscoveryFinished(long nativeId, String service, int startHandle, int endHandle);

    public native void servicesDiscovered(long nativeId, int status, String serviceUuids);

    /**
     * handle is the 1-based handle of the failed entry; type is 5 for characteristic reads and
     * writes, 6 for descriptor reads and 3 for descriptor writes.
     */
    public native void serviceError(long nativeId, int handle, int type);
}
