/*
 * Checks that BluetoothSettings reads the adapter's enabled flag and forwards adapter state
 * broadcasts to native as on or off.
 */
package com.quavorio.jbl.pro.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class BluetoothSettingsTest extends NativeSide {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final BluetoothSettings settings = new BluetoothSettings(activity);

    @Test
    public void reportsTheEnabledFlag() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(settings.getBluetoothEnableStatus());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(settings.getBluetoothEnableStatus());
    }

    @Test
    public void onlyStateOnReportsTrue() {
        // All five broadcasts are queued first, then one idle delivers them in order.
        for (int state : new int[]{BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_ON,
                BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.ERROR}) {
            activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Five states give four reports: STATE_ON gives true, OFF and both turning states give
        // false, and ERROR gives none.
        assertEquals(List.of("notifyBluetoothStatus true", "notifyBluetoothStatus false",
                "notifyBluetoothStatus false", "notifyBluetoothStatus false"), calls);
    }
}
