package com.ralsator.souratalkahfmichary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image of a dashboard item; its height keeps a set ratio to its width.
 */
public class TintableImageView extends ImageView {
    private float aspectRatio;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /** Sets height over width; 0 measures the view as an ImageView does. */
    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A negative ratio also measures as a plain ImageView.
        if (aspectRatio <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The width is taken from the spec's size whatever its mode: width 300 at ratio 0.75 gives
        // height 225.
        setMeasuredDimension(width, Math.round(width * aspectRatio));
    }
}
