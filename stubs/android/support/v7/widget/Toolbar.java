// Stand-in for the support library class, built on the platform class android.widget.Toolbar,
// because the served AARs lack the obfuscated members these sources call.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/** The platform toolbar under the support library's name. */
public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
