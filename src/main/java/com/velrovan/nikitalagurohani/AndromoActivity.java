/*
 * Gives every screen the same lifecycle. onCreate has the subclass set its layout, then shows the
 * up arrow when isParentReachable() says so. onPostCreate reports no toolbar colours and queues
 * onDelayedAdLoad() on the main looper. The options menu is built through a three-argument
 * overload that subclasses can call after inflating their own items. The home item returns to the
 * dashboard or just closes the screen.
 */
package com.velrovan.nikitalagurohani;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: lays out the content through the setContentView() hook, gives the
 * window's action bar its title and up arrow, and builds the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /** True when the up arrow is shown and leads to the parent screen. */
    protected abstract boolean isParentReachable();

    /** Class names of the items of the dashboard that is this screen's parent. */
    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass layout is set right after the super call, so its views exist before
        // onPostCreate and the menu callbacks run.
        setContentView();
        // getActionBar() returns the platform action bar, which can be null under a theme without
        // one, so the up arrow is set only when it exists.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No image gives the toolbar a colour swatch, so the theme's colours apply.
        onToolbarSwatchReady(-1, -1);
        // Posting instead of calling directly defers the ad hook until the current main-thread
        // message, which carries the rest of activity start-up, has finished.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /** The toolbar's background and foreground colours are known; -1 means none. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /** Runs once the screen has been created, when its ad area may be filled. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    /**
     * Finishes the options menu; clear empties it first, false keeps the items a subclass has
     * already inflated.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean clear) {
        // With clear true, which is the path onCreateOptionsMenu(Menu) takes, any items already in
        // the menu are dropped before the superclass gives its default result.
        if (clear) {
            menu.clear();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The parent is the dashboard when it lists this screen; otherwise up just closes it.
            if (Arrays.asList(getParentClassNamesArray()).contains(getClass().getName())) {
                // getClass().getName() is the fully qualified name, so the parent array must hold
                // fully qualified names for this match to succeed.
                startActivity(Dashboard_000.createIntent(this));
            }
            // finish() runs in both cases, so this screen leaves the back stack even after the
            // dashboard has been started.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells which family of themes a screen uses. */
    public static class ThemeHelper {

        /** True for "material" when the context's theme is a Material theme. */
        public boolean isTheme(Context context, String theme) {
            // resolveAttribute returns true only when the theme defines colorPrimary, which serves
            // as the mark of a Material theme. Any other theme name gives false without touching
            // the theme.
            return "material".equals(theme)
                    && context.getTheme().resolveAttribute(android.R.attr.colorPrimary, new TypedValue(), true);
        }
    }
}
