// Stand-in for the support library class, built on the platform class android.app.Activity,
// because the served AARs lack the obfuscated members these sources call.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

/** Activity base with the support action bar and the custom non-configuration instance. */
public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The window's action bar, or null when it has none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }

    /** Object to keep across a configuration change; subclasses override it. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Keeps only the custom object, while the library's FragmentActivity also keeps its
        // fragment state here.
        return onRetainCustomNonConfigurationInstance();
    }
}
