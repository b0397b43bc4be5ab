/*
 * Stand-in for the support library's GridLayoutManager: lays a RecyclerView's items out in a grid
 * of spanCount columns.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private final int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        this.spanCount = spanCount;
    }

    @Override
    int getColumnCount() {
        return spanCount;
    }

    public int findFirstVisibleItemPosition() {
        return grid == null ? -1 : grid.getFirstVisiblePosition();
    }
}
