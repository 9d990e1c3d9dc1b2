/*
 * Gives screens ad calls that show nothing: showAds collapses the given layout with GONE so it
 * takes no space, and refresh has no effect.
 */
package com.velrovan.nikitalagurohani;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

// Stand-in for the ad service, which is not rebuilt: the ad area stays empty and hidden.

/**
 * Ad calls of the screens; they show no ad.
 */
public class AdHelper {

    /** Hides the ad area. */
    public static void showAds(Activity activity, LinearLayout adLayout) {
        adLayout.setVisibility(View.GONE);
    }

    public static void refresh() {
    }
}
