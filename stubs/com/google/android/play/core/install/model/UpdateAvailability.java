// Stand-in for Google Play's in-app update client, which on a phone asks the Play Store app; no
// machine here has it. The stand-in store offers no newer version unless a test sets one.
package com.google.android.play.core.install.model;

public final class UpdateAvailability {
    public static final int UPDATE_NOT_AVAILABLE = 1;
    public static final int UPDATE_AVAILABLE = 2;
}
