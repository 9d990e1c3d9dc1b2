// Stand-in for the data-binding library class, built on the platform class android.view.View,
// because the served AARs lack the obfuscated members these sources call.
package android.databinding;

import android.view.View;

/** Base of generated bindings: holds the bound layout's root view. */
public abstract class ViewDataBinding {

    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
