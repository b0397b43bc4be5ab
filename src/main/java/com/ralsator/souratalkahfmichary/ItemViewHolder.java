/*
 * Keeps an item's data binding with its root view, so the adapter can refill a recycled item's
 * views.
 */
package com.ralsator.souratalkahfmichary;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

/**
 * Holds a grid item's binding.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {
    final ViewDataBinding binding;

    public ItemViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
