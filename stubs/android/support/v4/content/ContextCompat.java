// Stand-in for the support library class, built on the platform class android.content.Context,
// because the served AARs lack the obfuscated members these sources call.
package android.support.v4.content;

import android.content.Context;

/** Permission check passed to the context. */
public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
