// Stand-in for Google Play's in-app update client, which on a phone asks the Play Store app; no
// machine here has it. The stand-in store offers no newer version unless a test sets one.
package com.google.android.play.core.appupdate;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateManager {
    private static long offeredVersionCode = -1;
    private final Context context;

    AppUpdateManager(Context context) {
        this.context = context;
    }

    /** For tests only: the version code the store offers from now on (-1: none). */
    public static void setOfferedVersionCode(long versionCode) {
        offeredVersionCode = versionCode;
    }

    /** Compares the store's offer with the installed version; fails when that can't be read. */
    public Task<AppUpdateInfo> getAppUpdateInfo() {
        try {
            long installed = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
            return Tasks.forResult(new AppUpdateInfo(offeredVersionCode > installed
                    ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE));
        } catch (PackageManager.NameNotFoundException e) {
            return Tasks.forException(e);
        }
    }
}
