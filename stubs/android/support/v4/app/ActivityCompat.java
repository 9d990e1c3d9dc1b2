// Stand-in for the support library class, built on the platform class android.app.Activity,
// because the served AARs lack the obfuscated members these sources call.
package android.support.v4.app;

import android.app.Activity;

/** Runtime-permission calls passed to the activity. */
public class ActivityCompat {

    /**
     * Both methods call the API 23 platform methods directly, while the library checks the API
     * level first.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
