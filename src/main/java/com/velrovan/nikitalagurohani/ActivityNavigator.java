/*
 * Turns a class name from a dashboard item into an action. An activity class is launched with an
 * explicit Intent; any other class is built through its no-argument constructor, and its
 * runIntent(Context) is invoked reflectively. It also reads the installed version name from the
 * package manager.
 */
package com.velrovan.nikitalagurohani;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Opens what a dashboard item names, and tells the app's version.
 */
public class ActivityNavigator {

    private static final String TAG = "ActivityNavigator";

    /**
     * Starts the named activity; a class that is not an activity is created and its
     * runIntent(Context) is run.
     */
    public static void startActivity(Activity activity, String className) {
        try {
            Class<?> target = Class.forName(className);
            if (Activity.class.isAssignableFrom(target)) {
                activity.startActivity(new Intent(activity, target));
            } else {
                // The class needs a public no-argument constructor and a public
                // runIntent(Context). An unknown class, a missing member, or an exception thrown
                // inside runIntent all end in the catch below and are only logged.
                target.getMethod("runIntent", Context.class)
                        .invoke(target.getDeclaredConstructor().newInstance(), activity);
            }
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "Could not open " + className, e);
        }
    }

    /** The versionName of the app's package, or "" when it cannot be read. */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
