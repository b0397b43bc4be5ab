/*
 * Binds one grid cell per title, pairing each title with the image resource at the same index and
 * the shared aspect ratio. Each holder gets its click listener once, when it is created, and hands
 * itself to the ItemClickListener, so the listener can read the tapped item's current position
 * from it.
 */
package com.ralsator.souratalkahfmichary;

import android.content.Context;
import android.content.res.TypedArray;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The dashboard's grid items: a title from R.array.activity_000_titles and an image from
 * R.array.activity_000_images each, bound through the dashboard's ItemBindingUtils. A tap is
 * handed to the ItemClickListener.
 */
public class GridAdapter extends RecyclerView.Adapter<ItemViewHolder> {
    private final ItemClickListener listener;
    private final ItemBindingUtils itemBindingUtils;
    private final String[] titles;
    private final int[] imageIds;
    /** Image height over width, from a "width:height" string. */
    private final float aspectRatio;

    /**
     * The context must be a DashboardActivity; aspectRatio "16:9" gives 9 / 16 = 0.5625, and a
     * string without a colon throws.
     */
    public GridAdapter(Context context, ItemClickListener listener, String aspectRatio) {
        this.listener = listener;
        itemBindingUtils = ((DashboardActivity) context).getItemBindingUtils();
        titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // Resource ids are copied out before recycle(), after which the TypedArray must not be
        // read; an entry that is not a resource gives 0.
        TypedArray images = context.getResources().obtainTypedArray(R.array.activity_000_images);
        imageIds = new int[images.length()];
        for (int i = 0; i < imageIds.length; i++) {
            imageIds[i] = images.getResourceId(i, 0);
        }
        images.recycle();
        String[] sides = aspectRatio.split(":");
        this.aspectRatio = Float.parseFloat(sides[1]) / Float.parseFloat(sides[0]);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewDataBinding binding = itemBindingUtils.inflate(LayoutInflater.from(parent.getContext()), parent);
        final ItemViewHolder holder = new ItemViewHolder(binding);
        binding.getRoot().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, holder);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // An images array shorter than the titles array makes this index throw for the last
        // positions.
        itemBindingUtils.bind(holder.binding, titles[position], imageIds[position], aspectRatio);
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
