// Stand-in for Google Play services' location-settings client, which on a phone asks the Play
// services app; no machine here has it. It answers from the device's own GPS provider instead.
package com.google.android.gms.location;

/** The settings check answers for high accuracy (GPS), the only priority the app asks for. */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
