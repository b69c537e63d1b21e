package com.quavorio.jbl.pro.connect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does, under Robolectric, then does the native side's start and prints
 * the first answers. Run with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private static final String SERVICE_UUID = "0000fe00-0000-1000-8000-00805f9b34fb";

    @Test
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity launched: requested orientation "
                + activity.getRequestedOrientation() + ", tablet " + activity.isDeviceTablet());

        System.out.println("Bluetooth enabled: " + new BluetoothSettings(activity).getBluetoothEnableStatus());
        System.out.println("Current audio route: " + new A2dpAudioStatus(activity).getCurrentRouteName());
        System.out.println("Media playing: " + new MediaControl(activity).isMediaPlaying());
        new BleScanner().startScanning(SERVICE_UUID);
        System.out.println("BLE scan started for service " + SERVICE_UUID);
        new LocationSettings(activity);
        System.out.println("Location provider changes are watched");
    }
}
