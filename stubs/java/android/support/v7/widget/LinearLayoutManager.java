/*
 * Stand-in for the support library's LinearLayoutManager: lays a RecyclerView's items out in one
 * column.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    @Override
    int getColumnCount() {
        return 1;
    }

    /** The first item whose row shows whole, or -1 when none does. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (grid != null) {
            for (int i = 0; i < grid.getChildCount(); i++) {
                View child = grid.getChildAt(i);
                if (child.getTop() >= 0 && child.getBottom() <= grid.getHeight()) {
                    return grid.getFirstVisiblePosition() + i;
                }
            }
        }
        return -1;
    }

    public void scrollToPosition(int position) {
        if (grid != null) {
            grid.setSelection(position);
        }
    }
}
