// Stand-in for the support library class, built on the platform class android.app.Fragment,
// because the served AARs lack the obfuscated members these sources call.
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

/** Fragment whose onCreate asks the subclass for its preferences through a(). */
public abstract class PreferenceFragmentCompat extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the library, no preference manager is made before this call.
        a();
    }

    /** Creates the preferences. */
    public abstract void a();
}
