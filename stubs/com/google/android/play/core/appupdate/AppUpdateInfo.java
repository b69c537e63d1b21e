// Stand-in for Google Play's in-app update client, which on a phone asks the Play Store app; no
// machine here has it. The stand-in store offers no newer version unless a test sets one.
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {
    private final int updateAvailability;

    AppUpdateInfo(int updateAvailability) {
        this.updateAvailability = updateAvailability;
    }

    public int updateAvailability() {
        return updateAvailability;
    }
}
