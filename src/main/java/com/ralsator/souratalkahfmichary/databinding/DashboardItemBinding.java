/*
 * inflate is the only way to get a binding. It inflates dashboard_item, adds the view to parent if
 * asked, and the private constructor then looks up the three views by id once. Callers use the
 * fields afterwards instead of calling findViewById.
 */
package com.ralsator.souratalkahfmichary.databinding;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsator.souratalkahfmichary.R;
import com.ralsator.souratalkahfmichary.TintableImageView;

/**
 * Binding of layout dashboard_item (written by hand where data binding would generate it): the
 * item's root, image and title.
 */
public class DashboardItemBinding extends ViewDataBinding {
    public final ConstraintLayout itemRoot;
    public final TintableImageView itemImage;
    public final TextView itemTitle;

    private DashboardItemBinding(View root) {
        super(root);
        itemRoot = (ConstraintLayout) root.findViewById(R.id.item_root);
        itemImage = (TintableImageView) root.findViewById(R.id.item_image);
        itemTitle = (TextView) root.findViewById(R.id.item_title);
    }

    public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated without attaching, so that the row's own root comes back; it is then added to
        // parent when attachToParent is true, which needs a non-null parent.
        View view = inflater.inflate(R.layout.dashboard_item, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return new DashboardItemBinding(view);
    }
}
