// Stand-in for the support library class, built on the platform class android.widget.ScrollView,
// because the served AARs lack the obfuscated members these sources call.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrolling list that creates and binds a holder for every adapter item (no recycling) and
 * shows them in order: one per row, or rows of N under a GridLayoutManager.
 */
public class RecyclerView extends ScrollView {

    public static final long NO_ID = -1;
    public static final int NO_POSITION = -1;

    private final LinearLayout content;
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;
    private LayoutManager layoutManager;
    private int pendingScroll = NO_POSITION;

    public RecyclerView(Context context) {
        super(context);
        content = addContent();
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        content = addContent();
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        content = addContent();
    }

    /** The one child of the scroll view: a column holding the item views (or rows of them). */
    private LinearLayout addContent() {
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return column;
    }

    public void setAdapter(Adapter adapter) {
        swapAdapter(adapter, true);
    }

    /** Replaces the adapter; every item view is made anew either way. */
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        if (this.adapter != null) {
            this.adapter.host = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.host = this;
        }
        rebuild();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        // A null manager throws here, while the library accepts null.
        layoutManager.host = this;
        rebuild();
    }

    /** Every item is laid out anyway, so the hint changes nothing. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    @SuppressWarnings("unchecked")
    private void rebuild() {
        content.removeAllViews();
        holders.clear();
        if (adapter == null) {
            return;
        }
        // With no layout manager the items are still laid out one per row, while the library lays
        // out nothing until a manager is set.
        int span = layoutManager instanceof GridLayoutManager
                ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;
        LinearLayout row = null;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Always view type 0, while the library passes getItemViewType(position).
            ViewHolder holder = adapter.onCreateViewHolder(this, 0);
            holder.position = i;
            holder.owner = adapter;
            adapter.onBindViewHolder(holder, i);
            holders.add(holder);
            if (span == 1) {
                content.addView(holder.itemView);
                continue;
            }
            if (i % span == 0) {
                row = new LinearLayout(getContext());
                row.setWeightSum(span);
                content.addView(row, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(
                    0, lp == null ? LinearLayout.LayoutParams.WRAP_CONTENT : lp.height, 1f);
            if (lp instanceof MarginLayoutParams) {
                MarginLayoutParams m = (MarginLayoutParams) lp;
                cell.setMargins(m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin);
            }
            row.addView(holder.itemView, cell);
        }
    }

    /** Top of an item's view within the scrolled content. */
    private int itemTop(int position) {
        int top = 0;
        for (View v = holders.get(position).itemView; v != this; v = (View) v.getParent()) {
            top += v.getTop();
        }
        return top;
    }

    int findFirstCompletelyVisible() {
        if (!isLaidOut()) {
            return NO_POSITION;
        }
        int viewTop = getScrollY() + getPaddingTop();
        int viewBottom = getScrollY() + getHeight() - getPaddingBottom();
        for (int i = 0; i < holders.size(); i++) {
            int top = itemTop(i);
            if (top >= viewTop && top + holders.get(i).itemView.getHeight() <= viewBottom) {
                return i;
            }
        }
        return NO_POSITION;
    }

    void scrollToItem(int position) {
        pendingScroll = position;
        if (isLaidOut() && !isLayoutRequested()) {
            applyPendingScroll();
        } else {
            requestLayout();
        }
    }

    private void applyPendingScroll() {
        if (pendingScroll >= 0 && pendingScroll < holders.size()) {
            scrollTo(0, itemTop(pendingScroll) - getPaddingTop());
        }
        pendingScroll = NO_POSITION;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        applyPendingScroll();
    }

    /** Places the items; the layout managers say in rows of how many. */
    public abstract static class LayoutManager {
        RecyclerView host;
    }

    /** Supplies and binds the item views. */
    public abstract static class Adapter<VH extends ViewHolder> {

        RecyclerView host;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public long getItemId(int position) {
            return NO_ID;
        }

        /** Makes and binds every item view again. */
        public final void notifyDataSetChanged() {
            if (host != null) {
                host.rebuild();
            }
        }
    }

    /** One item's view and the position it is bound to. */
    public abstract static class ViewHolder {

        public final View itemView;
        int position = NO_POSITION;
        Adapter owner;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            // A holder dropped by rebuild keeps its old position, while the library returns
            // NO_POSITION after notifyDataSetChanged until the next layout.
            return position;
        }

        public final long getItemId() {
            // Asks the adapter on every call, with no stable-ID check, while the library returns
            // the ID stored at bind time and only when the adapter has stable IDs.
            return owner == null ? NO_ID : owner.getItemId(position);
        }
    }
}
