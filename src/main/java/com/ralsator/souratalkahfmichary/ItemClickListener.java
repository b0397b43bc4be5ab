package com.ralsator.souratalkahfmichary;

import android.view.View;

/**
 * Told when a grid item is tapped.
 */
public interface ItemClickListener {
    /**
     * holder gives the tapped item's adapter position, and view is the item's root view.
     */
    void onItemClick(View view, ItemViewHolder holder);
}
