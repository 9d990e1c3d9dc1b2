/*
 * Gathers the theme lookups the app repeats: which theme a manifest entry declares, and the
 * resource ids and colours a theme holds, read either from a style resource or through a context's
 * current theme. Each TypedArray is recycled right after its single read.
 */
package com.velrovan.nikitalagurohani;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads themes: an activity's theme, the resources and colours a theme's attributes point to.
 */
public class ThemeUtils {

    /** The theme the manifest gives the named activity, or the app's theme. */
    public static int getActivityTheme(Context context, String className) {
        try {
            // Flags 0 ask for no extra metadata; only the theme id is read.
            return context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown class name falls back to the application theme, which can itself be 0.
            return context.getApplicationInfo().theme;
        }
    }

    /** The resource id that the attribute has in the theme, or 0. */
    public static int resolveResourceId(int themeRes, int attr) {
        // Uses the application context, so the result depends only on themeRes and not on any
        // activity's current theme.
        TypedArray values = AndromoApplication.getAppContext()
                .obtainStyledAttributes(themeRes, new int[] {attr});
        // 0 when the theme lacks the attribute or it is not a reference.
        int id = values.getResourceId(0, 0);
        values.recycle();
        return id;
    }

    /** The resource id that the attribute has in the context's theme, or 0. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute chains to the final value; an attribute holding a
        // literal such as a colour leaves resourceId 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        TypedArray values = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        // Black when the theme has no textColorPrimary; a colour state list gives its default
        // colour.
        int color = values.getColor(0, Color.BLACK);
        values.recycle();
        return color;
    }

    /** The active colour dimmed by the theme's disabled alpha. */
    public static int getInactiveColor(Context context, int activeColor) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true);
        // Example: 0xFFFFFFFF with disabledAlpha 0.5 gives 255 × 0.5 = 127.5, rounded to 128, so
        // 0x80FFFFFF; if the theme lacks disabledAlpha the value reads 0 and the colour turns
        // transparent.
        int alpha = Math.round(Color.alpha(activeColor) * value.getFloat());
        // Keeps the RGB bits and puts the new alpha in the top byte.
        return (activeColor & 0x00ffffff) | (alpha << 24);
    }

    /** The colour value of the theme attribute. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        // A missing attribute gives 0, which is fully transparent black.
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
