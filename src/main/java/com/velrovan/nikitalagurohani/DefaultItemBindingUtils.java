/*
 * A binding that fills only the title; the cast limits it to ItemBinding layouts.
 */
package com.velrovan.nikitalagurohani;

import android.databinding.ViewDataBinding;

import com.velrovan.nikitalagurohani.databinding.ItemBinding;

/**
 * Binds a dashboard item by showing its title.
 */
public class DefaultItemBindingUtils implements ItemBindingUtils {

    @Override
    public void bind(ViewDataBinding binding, CharSequence title) {
        ((ItemBinding) binding).itemTitle.setText(title);
    }
}
