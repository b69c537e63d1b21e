// Stand-in for the Qt for Android runtime's host activity. The Qt runtime is a host framework
// that no registry serves; on a phone the real one loads the app's native libraries.
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
