/*
 * A holder that registers itself as the click listener on its root view and forwards each tap,
 * together with itself, to the listener.
 */
package com.velrovan.nikitalagurohani;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holds a dashboard item's binding and reports taps on the item to the click listener.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public final ViewDataBinding binding;

    private final ItemClickListener listener;

    public ItemViewHolder(ViewDataBinding binding, ItemClickListener listener) {
        super(binding.getRoot());
        this.binding = binding;
        this.listener = listener;
        // Registered once per holder. As holders are recycled, the same listener serves whichever
        // item is bound.
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        listener.onItemClick(v, this);
    }
}
