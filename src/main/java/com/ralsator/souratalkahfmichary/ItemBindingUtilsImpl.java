package com.ralsator.souratalkahfmichary;

import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.ralsator.souratalkahfmichary.databinding.DashboardItemBinding;

/**
 * Fills dashboard_item views; the image comes through Glide, over a plain colour until it is
 * loaded.
 */
public class ItemBindingUtilsImpl implements ItemBindingUtils {
    /**
     * A fully opaque colour shown in place of the image until Glide has loaded it.
     */
    private static final int PLACEHOLDER_COLOR = 0xFFE0E0E0;

    @Override
    public ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        // Not attached here, because RecyclerView adds item views to the parent itself.
        return DashboardItemBinding.inflate(inflater, parent, false);
    }

    @Override
    public void bind(ViewDataBinding itemBinding, String title, int imageResId, float aspectRatio) {
        DashboardItemBinding binding = (DashboardItemBinding) itemBinding;
        binding.itemTitle.setText(title);
        // The ratio is set on every bind, since a recycled view may last have shown another item.
        binding.itemImage.setAspectRatio(aspectRatio);
        // The application context keeps Glide on the framework's own fragment classes.
        Glide.with(binding.getRoot().getContext().getApplicationContext())
                .load(imageResId)
                .placeholder(new ColorDrawable(PLACEHOLDER_COLOR))
                .into(binding.itemImage);
    }
}
