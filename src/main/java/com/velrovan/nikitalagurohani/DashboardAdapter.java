/*
 * The adapter behind the dashboard grid. The constructor reads the class names and the titles
 * once. onCreateViewHolder sizes each item's placeholder image to the ratio, and onBindViewHolder
 * hands the title at that position to the host's binding helper. The item count follows the class
 * names, so the titles array must be at least as long.
 */
package com.velrovan.nikitalagurohani;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.velrovan.nikitalagurohani.databinding.ItemBinding;

/**
 * Shows one item per class of the host's dashboard, titled from R.array.activity_000_titles,
 * with a placeholder image of the given width:height ratio (such as "16:9").
 */
public class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    private final DashboardHost host;
    private final ItemClickListener listener;
    private final int imageWidth;
    private final int imageHeight;
    private final String[] classNames;
    private final String[] titles;

    public DashboardAdapter(DashboardHost host, ItemClickListener listener, String aspectRatio) {
        this.host = host;
        this.listener = listener;
        // "16:9" gives width 16 and height 9. A string without a colon, or with a part that is not
        // a whole number, throws while the adapter is being built.
        String[] ratio = aspectRatio.split(":");
        imageWidth = Integer.parseInt(ratio[0]);
        imageHeight = Integer.parseInt(ratio[1]);
        Context context = AndromoApplication.getAppContext();
        classNames = host.getClassNamesArray(context);
        titles = context.getResources().getStringArray(R.array.activity_000_titles);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemBinding binding = ItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        // The image view keeps its drawable's proportions, so the placeholder's size sets the ratio.
        GradientDrawable image = (GradientDrawable) binding.itemImage.getDrawable().mutate();
        // The mutate() above gives each item its own drawable state, so setting the size here
        // leaves the drawable shared by other views unchanged.
        image.setSize(imageWidth, imageHeight);
        binding.itemImage.setImageDrawable(image);
        return new ItemViewHolder(binding, listener);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // Titles are matched by position, so the Nth title belongs to the Nth class name.
        host.getItemBindingUtils().bind(holder.binding, titles[position]);
    }

    @Override
    public int getItemCount() {
        return classNames.length;
    }
}
