/*
 * Lets an adapter reach back to its screen for the item classes and the binding helper, without
 * depending on the activity type.
 */
package com.velrovan.nikitalagurohani;

import android.content.Context;

/**
 * What a dashboard adapter asks of the screen that shows it: the items' classes and how each
 * item is bound.
 */
public interface DashboardHost {

    String[] getClassNamesArray(Context context);

    ItemBindingUtils getItemBindingUtils();
}
