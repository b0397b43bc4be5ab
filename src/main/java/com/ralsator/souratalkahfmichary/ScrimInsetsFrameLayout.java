/*
 * Paints a scrim drawable, read from the insetForeground attribute, over the edge strips that
 * system windows cover, on top of the frame's children. fitSystemWindows keeps a copy of the
 * insets, enables drawing only when a scrim exists and schedules a redraw. draw then renders the
 * children and lays the scrim over four edge strips. The drawable's callback points at this view
 * only while it is attached.
 */
package com.ralsator.souratalkahfmichary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable scrim;
    private Rect insets;
    private Rect tempBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // Reads only the scrim drawable from the styleable array.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (a == null) {
            return;
        }
        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        // Drawing starts switched off, so the draw override is skipped until fitSystemWindows has
        // insets and turns drawing on for a present scrim.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int saveCount = canvas.save();
            // Shifting by the scroll offset keeps the strips at the visible edges instead of
            // letting them move with scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempBounds.set(0, 0, width, insets.top);
            // For a 1080x1920 view with top inset 72 and bottom inset 144, the top strip runs from
            // y 0 to 72 and the bottom strip from y 1776 to 1920, both full width.
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Bottom
            tempBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Left
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // The left and right strips span only the height between the top and bottom strips, so
            // the corners are not painted twice.
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Right
            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps its own copy, so later changes to the passed rect do not alter what draw uses.
        this.insets = new Rect(insets);
        setWillNotDraw (scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Lets an animated or stateful scrim ask this view to redraw. The callback is cleared
            // on detach so the drawable stops referring to a detached view.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {
    }
}
