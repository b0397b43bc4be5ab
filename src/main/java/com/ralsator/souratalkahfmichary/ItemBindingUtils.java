package com.ralsator.souratalkahfmichary;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Makes and fills the views of a dashboard's grid items.
 */
public interface ItemBindingUtils {
    /** Inflates an item's views for parent, not attached to it, and returns their binding. */
    ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent);

    /** Shows an item's title and its image, whose height is aspectRatio times its width. */
    void bind(ViewDataBinding binding, String title, int imageResId, float aspectRatio);
}
