// Stand-in for the support library class, built on the stand-in RecyclerView (a platform
// android.widget.ScrollView), because the served AARs lack the obfuscated members these sources call.
package android.support.v7.widget;

import android.content.Context;

/** Lays the items out in rows of spanCount equal cells. */
public class GridLayoutManager extends LinearLayoutManager {

    private final int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        // Not checked here, while the library throws when spanCount is below 1.
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }
}
