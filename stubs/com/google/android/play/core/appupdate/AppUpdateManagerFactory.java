// Stand-in for Google Play's in-app update client, which on a phone asks the Play Store app; no
// machine here has it. The stand-in store offers no newer version unless a test sets one.
package com.google.android.play.core.appupdate;

import android.content.Context;

public class AppUpdateManagerFactory {
    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager(context);
    }
}
