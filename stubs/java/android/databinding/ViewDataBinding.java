/*
 * Stand-in for the data-binding library's ViewDataBinding: the base of a layout's binding class,
 * which holds the layout's root view.
 */
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
