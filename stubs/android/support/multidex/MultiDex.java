// Stand-in for the support library class, built on no platform class: on the JVM host every
// class is on one class path, and the served AARs lack the members these sources call.
package android.support.multidex;

import android.content.Context;

/** Nothing to install: all classes load from one class path here. */
public class MultiDex {

    /**
     * Empty here, while the library loads the app's secondary dex files into its class loader.
     */
    public static void install(Context context) {
    }
}
