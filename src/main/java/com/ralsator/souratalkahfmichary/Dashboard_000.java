/*
 * Grid dashboard screen built on DashboardActivity. Most methods are overrides that return fixed
 * settings, such as columns, spans, decoration, ads, toolbar and share action, for the base class
 * to read. The list of target screens comes from the string array resource activity_000_classes. A
 * tapped tile is mapped by adapter position to a class name in that array and opened through
 * NavigationHelper, and the static DashboardState is then reset. When the inherited
 * sharedElementsEnabled flag is set, the tile's views first get transition names derived from the
 * item id, and are paired with names that match the target screen's app bar layout.
 */
package com.ralsator.souratalkahfmichary;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.constraint.ConstraintLayout;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsator.souratalkahfmichary.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemClickListener, ClassNamesProvider {
    private static final boolean rootDashboard = true;
    private static AndromoActivity.ThemeHelper andromoHelper = new AndromoActivity.ThemeHelper();
    private static ItemBindingUtilsImpl itemBindingUtils;
    private boolean firstLaunch = true;
    private boolean backEnabled = true;

    /**
     * Builds the launch intent. FLAG_ACTIVITY_CLEAR_TOP makes Android bring an existing instance
     * of this dashboard to the front and finish the activities above it, instead of stacking a new
     * copy.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, Dashboard_000.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Walks the view tree depth first. Each background drawable's callback is detached so the
     * drawable no longer points back at its view, and each ViewGroup is emptied after all its
     * children have been visited. A null view is ignored.
     */
    private void unbindDrawables(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    @Override
    protected GridAdapter createAdapter() {
        return new GridAdapter(this, this, "16:9");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    /**
     * Class.cast throws ClassCastException when the binding is of another type, and returns null
     * for null input.
     */
    public DashboardItemBinding getBinding(ViewDataBinding itemBinding) {
        return DashboardItemBinding.class.cast(itemBinding);
    }

    @Override
    public String[] getClassNamesArray(Context context) {
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected float getDecorationSize() {
        return 4;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public Class<DashboardItemBinding> getItemBindingClass() {
        return DashboardItemBinding.class;
    }

    /**
     * Creates the helper lazily on the first call. Because the field is static, all instances of
     * this dashboard share one object.
     */
    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if (itemBindingUtils == null) {
            itemBindingUtils = new ItemBindingUtilsImpl();
        }
        return itemBindingUtils;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    /**
     * Reads the same array as getClassNamesArray, but from this activity's own resources instead
     * of a passed-in context.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    /**
     * rootDashboard is the constant true, so this always returns false, and short-circuit
     * evaluation means the theme helper is never consulted.
     */
    @Override
    protected boolean isParentReachable() {
        return !isRootDashboard() && andromoHelper.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean isRootDashboard() {
        return rootDashboard;
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    @SuppressWarnings("UnnecessaryReturnStatement")
    public void onItemClick(final View view, final int position, long itemId, ViewDataBinding itemBinding) {
        String[] items = getResources().getStringArray(R.array.activity_000_titles);
        // Entry i of this array names the screen that tile i opens, so adapter positions must line
        // up with the resource order.
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);

        // Positions past the end of the classes array, such as extra non-activity items, and a
        // holder without a position (-1) do nothing.
        if (position < 0 || position >= classes.length) {
            //noinspection UnnecessaryReturnStatement
            return;
        } else {
            String className = classes[position];
            if (sharedElementsEnabled) {
                List<Pair<View, String>> pairs = new ArrayList<>();

                // Resolves which app bar layout the target screen's theme uses, so the shared
                // elements can be matched to it. For example, standard_app_bar_no_image gives
                // withImage false and collapsing false, so the image maps to "app_bar_layout" and
                // the title maps to "toolbar".
                @LayoutRes int layout = ThemeUtils.getResourceId(ThemeUtils.getActivityTheme(this, className), R.attr.app_bar_layout);
                boolean appBarNoImage = layout == R.layout.standard_app_bar_no_image;
                boolean collapsingNoImage = layout == R.layout.collapsing_app_bar_no_image;
                boolean collapsing = collapsingNoImage || layout == R.layout.collapsing_app_bar_with_image;
                boolean withImage = !appBarNoImage && !collapsingNoImage;

                DashboardItemBinding binding = getBinding(itemBinding);

                // must set transition names for views shared between activities
                ConstraintLayout itemRoot = binding.itemRoot;
                if (itemRoot != null) {
                    // Names include the item id, so each tile's views get distinct transition
                    // names; for example, id 7 gives "item_root_7".
                    ViewCompat.setTransitionName(itemRoot, "item_root_" + itemId);
                }
                TintableImageView imageView = binding.itemImage;
                if (imageView != null) {
                    ViewCompat.setTransitionName(imageView, "item_image_" + itemId);
                }

                // The system bar backgrounds are looked up by their framework ids so they can take
                // part in the transition.
                View statusBar = findViewById(android.R.id.statusBarBackground);
                View navigationBar = findViewById(android.R.id.navigationBarBackground);

                if (imageView != null) {
                    // A ColorDrawable in the image slot counts as a placeholder. A real picture
                    // maps to "activity_image" only when the target's app bar also shows an image.
                    boolean isPlaceholder = imageView.getDrawable() instanceof ColorDrawable;
                    pairs.add(Pair.<View, String>create(imageView, (!isPlaceholder && withImage) ? "activity_image" : "app_bar_layout"));
                }

                TextView textView = binding.itemTitle;
                if (textView != null) {
                    ViewCompat.setTransitionName(textView, "item_title_" + itemId);
                    pairs.add(Pair.<View, String>create(textView, collapsing ? "collapsing_toolbar" : "toolbar"));
                }

                pairs.add(Pair.<View, String>create(statusBar, "android:status:background"));
                pairs.add(Pair.<View, String>create(navigationBar, "android:navigation:background"));
                pairs.add(Pair.<View, String>create(toolbar, "toolbar"));
                pairs.toArray(new Pair[pairs.size()]);
            }

            NavigationHelper.openActivity(this, className);
            // After navigation, the shared DashboardState is marked as not restored and its
            // position is set back to 0.
            DashboardState.restored = false;
            DashboardState.position = 0;
        }
    }

    @Override
    public void onItemClick(View view, ItemViewHolder itemRow) {
        // getAdapterPosition returns -1 when the holder has no current position, and the overload
        // above rejects that value.
        onItemClick(view, itemRow.getAdapterPosition(), itemRow.getItemId(), itemRow.binding);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }
}
