/*
 * A dashboard screen whose overrides hand fixed layout, ad, share, toolbar and analytics settings
 * to DashboardActivity, and whose item clicks launch the class named at the same index of the
 * activity_000_classes string array. The adapter's click callback goes to onItemClick(View,
 * ItemViewHolder), which unpacks the holder into the four-argument overload that does the work.
 * Two static helpers are shared by every instance of this activity: a ThemeHelper built in the
 * static initializer, and item binding utils built lazily on first request. Each launch then
 * resets the static DashboardState fields.
 */
package com.velrovan.nikitalagurohani;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;

import com.velrovan.nikitalagurohani.databinding.ItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements DashboardHost, ItemClickListener {

    // declare the ItemBinding utils
    private static DefaultItemBindingUtils itemBindingUtils;

    private boolean isTitleVisible = true;

    private boolean isContentVisible = true;

    /* ********************************************** initializer and variables declaration ************************************************ */

    // declare the dashboard flag
    private static final boolean isRootDashboardFlag = true;
    /**
     * Built once in the static block below; isParentReachable uses it for its theme check.
     */
    private static AndromoActivity.ThemeHelper themeHelper;

    // initializer
    static {
        // initialize the ThemeHelper instance
        themeHelper = new AndromoActivity.ThemeHelper();
    }

    /* ********************************************* Views initialization ********************************************* */

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected float getDecorationSize() {
        return 4;
    }

    /* ********************************************* IntentFactory ********************************************* */

    public static Intent createIntent(Context context) {
        final Intent intent = new Intent(context, Dashboard_000.class);
        // CLEAR_TOP finishes any activities above an existing instance of this dashboard in the
        // task, so returning here never stacks a second copy on top of them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /* ********************************************* Utils methods ********************************************* */

    public ItemBinding getBinding(final ViewDataBinding dataBinding) {
        // Class.cast passes null through as null and throws ClassCastException for any other
        // binding type.
        return ItemBinding.class.cast(dataBinding);
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // Created on first call and kept in the static field afterwards, so later calls return the
        // same instance.
        if (itemBindingUtils == null) {
            itemBindingUtils = new DefaultItemBindingUtils();
        }
        return itemBindingUtils;
    }

    /* ********************************************* Getters ********************************************* */

    public Class<ItemBinding> getItemBindingClass() {
        return ItemBinding.class;
    }

    @Override
    protected boolean isRootDashboard() {
        return isRootDashboardFlag;
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0f;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }

    @Override
    protected DashboardAdapter createAdapter() {
        // This activity is passed for two parameters, since it implements both DashboardHost and
        // ItemClickListener.
        return new DashboardAdapter(this, this, "16:9");
    }

    /* ********************************************* activity lifecycle and dashboard stuff ********************************************* */

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the same array as getClassNamesArray, but through this activity's own resources
        // rather than a supplied context.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // isRootDashboard always returns true here, so the && stops at the first operand and this
        // returns false without checking the theme.
        return (!isRootDashboard() && themeHelper.isTheme(this, "material"));
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Dashboard_000_activity_title);}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    @Override
    public String[] getClassNamesArray(Context context) {
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Walks the view tree depth-first. It detaches each background drawable's callback, then
     * empties each ViewGroup after its children are handled. A null view returns at once.
     */
    private void unbindDrawables(View view) {

        if (view == null) {
            return;
        }

        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    public void onItemClick(View itemView, int position, long id, ViewDataBinding dataBinding) {

        // get the titles for the dashboard from the string-array resource
        String[] activity_000_titles = getResources().getStringArray(R.array.activity_000_titles);
        // get the classes for the dashboard from the string-array resource
        final String[] activity_000_classes = getResources().getStringArray(R.array.activity_000_classes);

        // Positions past the end of the class array are ignored. For example, with three class
        // names, position 3 launches nothing and leaves DashboardState unchanged.
        if (position < activity_000_classes.length) {

            final String itemClassName = activity_000_classes[position];

            if (useSharedElements) {

                // The target class's theme decides its app bar layout. Either collapsing layout
                // sets isCollapsingToolbar, which makes the title pair use "collapsing_toolbar"
                // instead of "toolbar".
                final int themeRes = ThemeUtils.getActivityTheme(this, itemClassName);
                final int detailLayoutId = ThemeUtils.resolveResourceId(themeRes, R.attr.app_bar_layout);
                boolean isCollapsingToolbar;

                switch (detailLayoutId) {
                    case R.layout.collapsing_app_bar_no_image:
                    case R.layout.collapsing_app_bar_with_image:
                        isCollapsingToolbar = true;
                        break;
                    default:
                        isCollapsingToolbar = false;
                        break;
                }

                final ItemBinding itemBinding = (ItemBinding) dataBinding;

                if (itemBinding.itemRoot != null) {
                    // Adding the item id makes each item's name distinct, for example id 7 gives
                    // "item_root_7".
                    ViewCompat.setTransitionName(itemBinding.itemRoot, "item_root_" + id);
                }

                // Both lookups return null when the window has no such platform view.
                View androidStatusBarBackground = findViewById(android.R.id.statusBarBackground);
                View androidNavigationBarBackground = findViewById(android.R.id.navigationBarBackground);

                List<Pair<View, String>> pairs = new ArrayList<>(8);

                if (itemBinding.itemTitle != null) {
                    ViewCompat.setTransitionName(itemBinding.itemTitle, "item_title_" + id);
                    pairs.add(Pair.create(itemBinding.itemTitle, isCollapsingToolbar? "collapsing_toolbar" : "toolbar"));
                }

                pairs.add(Pair.create(androidStatusBarBackground, "android:status:background"));
                pairs.add(Pair.create(androidNavigationBarBackground, "android:navigation:background"));
                pairs.add(Pair.create(toolbar, "toolbar"));
                pairs.toArray(new Pair[pairs.size()]);
                ActivityNavigator.startActivity(this, activity_000_classes[position]);
            } else {
                ActivityNavigator.startActivity(this, activity_000_classes[position]);
            }
            // Runs after either launch branch, clearing the shared detail state so the next
            // dashboard display starts from position 0.
            DashboardState.detachCurrentDetail = false;
            DashboardState.restoredPosition = 0;
        }
    }

    @Override
    public void onItemClick(View v, ItemViewHolder itemHolder) {
        // Uses the holder's adapter position at click time, so the index matches the adapter's
        // current data.
        onItemClick(v, itemHolder.getAdapterPosition(), itemHolder.getItemId(), itemHolder.binding);
    }

}
