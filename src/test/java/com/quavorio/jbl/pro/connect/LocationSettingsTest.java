/*
 * Checks LocationSettings. A location request opens the system location settings for a result only
 * when the GPS provider exists and is off, and GPS provider changes reach native until the
 * receiver is unregistered. The shadow location manager sets provider state, and the main looper
 * is idled after each change so callbacks run.
 */
package com.quavorio.jbl.pro.connect;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;

public class LocationSettingsTest extends NativeSide {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final ShadowLocationManager location = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    private final LocationSettings settings = new LocationSettings(activity);

    /** Asks for location, and returns the activity that the answer started for result, if any. */
    private ShadowActivity.IntentForResult requestLocation() {
        settings.locationEnableRequest();
        // Idling lets any asynchronous answer to the request start its activity before the check.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void locationOffStartsTheResolutionForResult() {
        location.setProviderEnabled(GPS_PROVIDER, false);
        ShadowActivity.IntentForResult started = requestLocation();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
        // The settings screen is started with request code 100.
        assertEquals(100, started.requestCode);
    }

    @Test
    public void locationOnOrNoGpsStartsNothing() {
        location.setProviderEnabled(GPS_PROVIDER, true);
        assertNull(requestLocation());
        location.removeProvider(GPS_PROVIDER);
        // When there is no GPS provider at all, nothing is started either.
        assertNull(requestLocation());
    }

    @Test
    public void gpsProviderChangesReachNative() {
        setGps(false);
        setGps(true);
        // After unregistering, the change back to false must add no report.
        settings.unRegisterReceiver();
        setGps(false);
        assertEquals(List.of("locationSettingsChanged false", "locationSettingsChanged true"), calls);
    }

    private void setGps(boolean enabled) {
        location.setProviderEnabled(GPS_PROVIDER, enabled);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
