/*
 * Stand-in for the support library's RecyclerView: a FrameLayout that shows its adapter's items in
 * a framework GridView, creating and binding the adapter's view holders as the grid asks for views.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.FrameLayout;

import java.util.WeakHashMap;

public class RecyclerView extends FrameLayout {
    private final GridView grid;
    private Adapter adapter;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        grid = new GridView(context);
        grid.setNumColumns(1);
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        swapAdapter(adapter, false);
    }

    /**
     * The flag is ignored here; the library's swapAdapter uses it to choose whether existing views
     * are recycled.
     */
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        this.adapter = adapter;
        grid.setAdapter(adapter == null ? null : adapter.listAdapter);
    }

    public void setLayoutManager(LayoutManager layout) {
        layout.grid = grid;
        grid.setNumColumns(layout.getColumnCount());
    }

    /** A hint that item changes leave the list's size alone; the grid measures itself anyway. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void scrollToPosition(int position) {
        grid.setSelection(position);
    }

    /** Places the items: in a grid of getColumnCount() columns. */
    public abstract static class LayoutManager {
        GridView grid;

        abstract int getColumnCount();
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final WeakHashMap<View, VH> holders = new WeakHashMap<>();

        final BaseAdapter listAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return getItemCount();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return Adapter.this.getItemId(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                VH holder = convertView == null ? null : holders.get(convertView);
                if (holder == null) {
                    // The view type is always 0 here; the library passes
                    // getItemViewType(position), which this stub lacks.
                    holder = onCreateViewHolder(parent, 0);
                    holders.put(holder.itemView, holder);
                }
                holder.position = position;
                holder.itemId = getItemId(position);
                onBindViewHolder(holder, position);
                return holder.itemView;
            }
        };

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public long getItemId(int position) {
            return -1;
        }

        public final void notifyDataSetChanged() {
            listAdapter.notifyDataSetChanged();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = -1;
        long itemId = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }

        public final long getItemId() {
            return itemId;
        }
    }
}
