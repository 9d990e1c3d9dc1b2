/*
 * Looks up the three views of the dashboard item layout once after inflation, so an adapter can
 * reuse them without repeated findViewById calls.
 */
package com.velrovan.nikitalagurohani.databinding;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrovan.nikitalagurohani.R;

/**
 * Binding of the dashboard item layout, written by hand as this build has no data-binding
 * compiler: it holds the item's root, image and title views.
 */
public class ItemBinding extends ViewDataBinding {

    public final View itemRoot;
    public final ImageView itemImage;
    public final TextView itemTitle;

    private ItemBinding(View root) {
        super(root);
        // Each lookup searches inside the inflated root, so a view missing from the layout leaves
        // its field null.
        itemRoot = root.findViewById(R.id.item_root);
        itemImage = (ImageView) root.findViewById(R.id.item_image);
        itemTitle = (TextView) root.findViewById(R.id.item_title);
    }

    public static ItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With attachToParent true, inflate returns the parent instead of the item, so the views
        // are then looked up from the parent.
        return new ItemBinding(inflater.inflate(R.layout.dashboard_item, parent, attachToParent));
    }
}
