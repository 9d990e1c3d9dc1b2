/*
 * Gets the tapped view and its holder, from which the item can be found.
 */
package com.velrovan.nikitalagurohani;

import android.view.View;

/**
 * Told when a dashboard item is tapped.
 */
public interface ItemClickListener {

    void onItemClick(View v, ItemViewHolder itemHolder);
}
