/*
 * Sets up a dashboard screen in onCreate. It notes whether activity transitions are on, finds the
 * toolbar, optionally sets the background image, and fills the dashboard list with a grid whose
 * adapter comes from createAdapter(). Subclasses supply every layout choice through the abstract
 * hooks. Of these, only the per-orientation span counts, the background pair and createAdapter are
 * read here.
 */
package com.velrovan.nikitalagurohani;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Window;

/**
 * Base of a dashboard screen: a grid of items, one per class named by getClassNamesArray(), with
 * its column count and background taken from the hooks a dashboard overrides.
 */
public abstract class DashboardActivity extends AndromoActivity {

    /** True when the window runs activity transitions, so tapped items name their shared views. */
    protected boolean useSharedElements;

    /** The layout's toolbar, or null when the window's action bar serves instead. */
    protected Toolbar toolbar;

    protected abstract int getLayoutStyle();

    protected abstract int getLayoutColumns();

    protected abstract int getDecorationType();

    protected abstract float getDecorationSize();

    public abstract ItemBindingUtils getItemBindingUtils();

    protected abstract boolean isRootDashboard();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean isShareActionEnabled();

    protected abstract float getLayoutMinSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract int getLayoutMinSpans();

    /** Columns of the grid in portrait. */
    protected abstract int getLayoutMaxSpansPortrait();

    /** Columns of the grid in landscape. */
    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract DashboardAdapter createAdapter();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean isHiddenActivity();

    /** Fully qualified class names of the items, in display order. */
    public abstract String[] getClassNamesArray(Context context);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        useSharedElements = getWindow().hasFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The root's background is replaced by getBackgroundImageDrawableId() only when enabled;
        // otherwise the layout's own background stays.
        if (getBackgroundImageEnabled()) {
            findViewById(R.id.dashboard_root).setBackgroundResource(getBackgroundImageDrawableId());
        }
        // Read once in onCreate, so the column count follows the orientation at creation. For
        // example, landscape with getLayoutMaxSpansLandscape() returning 3 gives three columns.
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        RecyclerView list = (RecyclerView) findViewById(R.id.dashboard_list);
        list.setLayoutManager(new GridLayoutManager(this,
                landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait()));
        // The adapter comes from the subclass, which decides how items and taps are handled.
        list.setAdapter(createAdapter());
    }
}
