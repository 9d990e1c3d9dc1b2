/*
 * A RecyclerView that swaps its adapter out for null when it leaves the window, so the adapter and
 * its item views are released.
 */
package com.velrovan.nikitalagurohani;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The base detach handling runs first, and the adapter is released only after it.
        super.onDetachedFromWindow();
        // release the adapter and recycle its views once the view leaves the window
        swapAdapter(null, true);
    }
}
