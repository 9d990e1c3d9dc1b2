/*
 * Drives the launcher activity Dashboard_000 under Robolectric and checks four things: the grid it
 * shows, the image library's manifest module, how taps on items start activities, and how
 * Market256513 builds a store link from the installer package. Each test starts from
 * openDashboard, which launches the activity through a launcher intent and takes it through setup
 * and visible, so views are laid out and have sizes. Item views are found by walking the list's
 * view tree for item_root, so the checks see what is actually on screen. Tests share state with
 * the code under test: the static DashboardState fields, the application's package manager and the
 * toast record.
 */
package com.velrovan.nikitalagurohani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private static final String PACKAGE = "com.velrovan.nikitalagurohani";
    /**
     * The fallback test registers a browser for exactly this address, so it must match the string
     * the app builds character for character.
     */
    private static final String PLAY_PAGE = "http://play.google.com/store/apps/details?id=" + PACKAGE;

    private Application app;
    private Dashboard_000 dashboard;

    @Before
    public void openDashboard() {
        app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Dashboard_000.class.getName());
        // setup() runs create, start and resume, and visible() attaches the window so layout runs.
        // Without it views would have zero width and the ratio check would fail.
        dashboard = Robolectric.buildActivity(Dashboard_000.class, launch).setup().visible().get();
    }

    /**
     * Returns item roots in depth-first order, which the tests index like adapter positions: 0 is
     * Songs and 3 is About.
     */
    private List<View> items() {
        List<View> found = new ArrayList<>();
        collect(dashboard.findViewById(R.id.dashboard_list), found);
        return found;
    }

    private static void collect(View view, List<View> found) {
        // Stops at an item root instead of descending, so only whole items are collected.
        if (view.getId() == R.id.item_root) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    private static String title(View item) {
        // The cast assumes the title view is a TextView; an item without item_title would throw
        // NullPointerException.
        return ((TextView) item.findViewById(R.id.item_title)).getText().toString();
    }

    @Test
    public void dashboardShowsTitledGridOfItems() {
        assertEquals("Home", dashboard.getActionBar().getTitle().toString());
        List<View> items = items();
        assertEquals(4, items.size());
        assertEquals("Songs", title(items.get(0)));
        assertEquals("About", title(items.get(3)));
        // Four portrait columns: all four items share one row.
        ViewGroup row = (ViewGroup) items.get(0).getParent();
        // Counting the parent's children checks the column count: with fewer columns the first row
        // would hold fewer than four items.
        assertEquals(4, row.getChildCount());
        // The item image keeps the adapter's 16:9 ratio.
        View image = items.get(0).findViewById(R.id.item_image);
        assertTrue(image.getWidth() > 0);
        // Allows one pixel for integer rounding. For example, a 300-pixel-wide image expects
        // 168.75 and passes with a height of 168 or 169.
        assertEquals(image.getWidth() * 9 / 16.0, image.getHeight(), 1.0);
    }

    @Test
    public void imageLibraryFindsTheAppsModuleInTheManifest() {
        // ManifestParser reads the application's manifest meta-data for registered modules;
        // exactly one must be found, and it must be GlideConfiguration.
        List<GlideModule> modules = new ManifestParser(app).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }

    @Test
    public void imageWhoseReferenceViewIsNoAncestorMeasuresByItsDrawable() {
        // The reference view named here is a title inside a dashboard item, not a parent of this
        // image once it is added to the content frame. The measurement therefore has to fall back,
        // and the exact 200-pixel width must come back unchanged.
        AspectRatioImageView image = new AspectRatioImageView(dashboard, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width").addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.referenceView, "@id/item_title").build());
        // A drawable is set so the fallback measurement has intrinsic dimensions to work from.
        image.setImageResource(R.drawable.dashboard_item_image);
        ((ViewGroup) dashboard.findViewById(android.R.id.content)).addView(image);
        image.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        assertEquals(200, image.getMeasuredWidth());
    }

    @Test
    public void tapOnItemStartsTheNamedActivity() {
        // Both static fields get non-default values first, so the assertions after the click prove
        // the tap reset them to false and 0.
        DashboardState.detachCurrentDetail = true;
        DashboardState.restoredPosition = 3;
        items().get(3).performClick();
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(DashboardState.detachCurrentDetail);
        assertEquals(0, DashboardState.restoredPosition);
    }

    @Test
    public void storeItemFallsBackToWebAddressWhenNoStoreAppAnswers() {
        // With activity checking on, Robolectric throws ActivityNotFoundException for any intent
        // no registered activity answers. Any store-app link tried first fails, and only the web
        // address registered below can start.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_PAGE));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        // The package manager treats a ResolveInfo as a match only when it carries an ActivityInfo
        // with package and class names.
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);

        items().get(2).performClick();

        assertEquals(PLAY_PAGE, shadowOf(dashboard).getNextStartedActivity().getDataString());
        // No toast means the fallback succeeded without reporting the failed first attempt.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void positionPastTheClassesDoesNothing() {
        DashboardState.restoredPosition = 7;
        // Position 4 is one past the last of the four items (0 to 3). The id 4 and the null parent
        // are passed straight through.
        dashboard.onItemClick(items().get(0), 4, 4, null);
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        // restoredPosition keeps its planted 7, so an out-of-range click leaves the shared state
        // alone.
        assertEquals(7, DashboardState.restoredPosition);
    }

    @Test
    public void installerChoosesTheStore() {
        app.getPackageManager().setInstallerPackageName(PACKAGE, "com.amazon.venezia");
        new Market256513().runIntent(dashboard);
        assertEquals("amzn://apps/android?p=" + PACKAGE, shadowOf(app).getNextStartedActivity().getDataString());

        app.getPackageManager().setInstallerPackageName(PACKAGE, "org.example.store");
        new Market256513().runIntent(dashboard);
        assertEquals("market://details?id=" + PACKAGE, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void toastWhenNoLinkCanBeMade() {
        // No app answers either address.
        shadowOf(app).checkActivities(true);
        // Neither the store intent nor the web intent resolves here, so runIntent shows the
        // unable_to_open_market_link toast instead of starting anything.
        new Market256513().runIntent(dashboard);
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        // An Amazon install with a store page Amazon has no path for.
        ShadowToast.reset();
        app.getPackageManager().setInstallerPackageName(PACKAGE, "com.amazon.venezia");
        Resources res = app.getResources();
        // This Resources answers every getString with the same fixed text, so it replaces whatever
        // store page string the link builder reads.
        final Resources developerPage = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String getString(int id) {
                return "dev?id=42";
            }
        };
        // The fake resources are reachable only through getApplicationContext, so they take effect
        // where runIntent reads resources from the application context.
        Context context = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return new ContextWrapper(app) {
                    @Override
                    public Resources getResources() {
                        return developerPage;
                    }
                };
            }
        };
        // With activity checking off, any start call would be recorded. The null check below
        // therefore proves runIntent started nothing at all.
        shadowOf(app).checkActivities(false);
        new Market256513().runIntent(context);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
