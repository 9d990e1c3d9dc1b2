// Stand-in for the support library class, built on the platform class android.view.View,
// because the served AARs lack the obfuscated members these sources call.
package android.support.v4.view;

import android.view.View;

/** View calls passed to the platform view. */
public class ViewCompat {

    /**
     * Calls the API 21 method with no API-level check, while the library falls back on older
     * versions.
     */
    public static void setTransitionName(View view, String transitionName) {
        view.setTransitionName(transitionName);
    }
}
