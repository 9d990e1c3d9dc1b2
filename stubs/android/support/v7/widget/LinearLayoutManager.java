// Stand-in for the support library class, built on the stand-in RecyclerView (a platform
// android.widget.ScrollView), because the served AARs lack the obfuscated members these sources call.
package android.support.v7.widget;

import android.content.Context;

/** Lays the items out one per row, top to bottom. */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** The first item shown whole, or RecyclerView.NO_POSITION when none is. */
    public int findFirstCompletelyVisibleItemPosition() {
        return host == null ? RecyclerView.NO_POSITION : host.findFirstCompletelyVisible();
    }

    /** Scrolls so the item is at the top (as far as the list reaches). */
    public void scrollToPosition(int position) {
        // Dropped before setLayoutManager, while the library keeps the position for the next
        // layout.
        if (host != null) {
            host.scrollToItem(position);
        }
    }
}
