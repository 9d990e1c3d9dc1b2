/*
 * The strategy the dashboard adapter calls to put a title into an item's binding.
 */
package com.velrovan.nikitalagurohani;

import android.databinding.ViewDataBinding;

/**
 * Fills a dashboard item's views.
 */
public interface ItemBindingUtils {

    void bind(ViewDataBinding binding, CharSequence title);
}
