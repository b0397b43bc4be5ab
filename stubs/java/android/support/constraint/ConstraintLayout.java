/*
 * Stand-in for the ConstraintLayout library's ConstraintLayout: the framework RelativeLayout, which
 * also places each child relative to its parent and its siblings.
 */
package android.support.constraint;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Constraint attributes on children go unread; only RelativeLayout's own rules place them.
 */
public class ConstraintLayout extends RelativeLayout {
    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
