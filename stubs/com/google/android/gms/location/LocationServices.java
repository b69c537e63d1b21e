// Stand-in for Google Play services' location-settings client, which on a phone asks the Play
// services app; no machine here has it. It answers from the device's own GPS provider instead.
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(activity);
    }
}
