/*
 * Sets up a dashboard's grid: onCreate sizes its columns from the orientation and the layout
 * hooks, attaches createAdapter()'s adapter and scrolls to a saved position, which
 * onSaveInstanceState stores in DashboardState's static fields only during a configuration change.
 */
package com.ralsator.souratalkahfmichary;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Base of the dashboards: shows createAdapter()'s items in a grid whose column count comes from
 * the layout hooks and the orientation. Across a configuration change the grid's position is kept
 * in DashboardState.
 */
public abstract class DashboardActivity extends AndromoActivity {
    private GridLayoutManager layoutManager;

    protected abstract RecyclerView.Adapter createAdapter();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract float getDecorationSize();

    protected abstract int getDecorationType();

    public abstract ItemBindingUtils getItemBindingUtils();

    protected abstract int getLayoutColumns();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutStyle();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean isRootDashboard();

    protected abstract boolean isShareActionEnabled();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int maxSpans = landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        // The configured columns are capped at the orientation's maximum, then raised to the
        // minimum, so the minimum wins on a clash: 4 columns with a portrait maximum of 3 give 3
        // spans, and a minimum of 2 with a maximum of 1 gives 2.
        layoutManager = new GridLayoutManager(this, Math.max(getLayoutMinSpans(), Math.min(getLayoutColumns(), maxSpans)));
        // The content view, set outside this class, must hold a RecyclerView with id recycler, or
        // the calls below fail.
        RecyclerView grid = (RecyclerView) findViewById(R.id.recycler);
        grid.setLayoutManager(layoutManager);
        grid.setAdapter(createAdapter());
        if (DashboardState.restored) {
            grid.scrollToPosition(DashboardState.position);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a recreation such as a rotation records the position; a dashboard stopped for other
        // reasons leaves the static fields as they are.
        if (isChangingConfigurations()) {
            DashboardState.position = layoutManager.findFirstVisibleItemPosition();
            DashboardState.restored = true;
        }
    }
}
