/*
 * Reports the Bluetooth adapter's power state to native code. Constructing it registers a receiver
 * for adapter state changes, and each on, off or transitional state then calls
 * notifyBluetoothStatus. getBluetoothEnableStatus answers the same question on demand.
 */
package com.quavorio.jbl.pro.connect;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class BluetoothSettings {

    /**
     * Points at the most recently constructed instance; each new construction replaces it.
     */
    public static BluetoothSettings savedInstanceState;
    private static final String TAG = "BluetoothSettings";
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothStatusReceiver bluetoothStatusReceiver;

    public BluetoothSettings(Context context) {
        savedInstanceState = this;
        bluetoothStatusReceiver = new BluetoothStatusReceiver();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(bluetoothStatusReceiver, filter);
    }

    public boolean getBluetoothEnableStatus(){
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Returns false when the device has no Bluetooth adapter as well as when the adapter is
        // off.
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public native void notifyBluetoothStatus(boolean status);

    public class BluetoothStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // ERROR is the default if the extra is missing; it matches no case below, so
                // nothing is reported.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                // Only STATE_ON reports true; both transitional states report false, so native
                // code sees Bluetooth as usable only once it is fully on.
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.d(TAG, "Bluetooth is off");
                        notifyBluetoothStatus(false);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d(TAG, "Bluetooth is on");
                        notifyBluetoothStatus(true);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "Bluetooth is turning on");
                        notifyBluetoothStatus(false);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG, "Bluetooth is turning off");
                        notifyBluetoothStatus(false);
                        break;
                }
            }
        }
    }
}
