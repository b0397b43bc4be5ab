/*
 * Checks two custom views with native graphics. The three ScrimInsets layouts get a red
 * insetForeground and start with drawing off. After taking insets of 10 at the top and 20 at the
 * bottom, each consumes them, turns drawing on and paints red only in those bands.
 * DetachingRecyclerView loses its adapter as soon as it is removed from the window that holds it.
 */
package com.ralsator.souratalkahfmichary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    @Test
    public void scrimLayoutsDrawTheScrimOverTheInsetBandsAndConsumeTheInsets() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        View[] layouts = {new ScrimInsetsFrameLayout(activity, attrs),
                new ScrimInsetsLinearLayout(activity, attrs), new ScrimInsetsRelativeLayout(activity, attrs)};
        for (View layout : layouts) {
            // Before any insets there is nothing to draw, so drawing is off.
            assertTrue(layout.willNotDraw());
            boolean consumed = layout instanceof ScrimInsetsFrameLayout
                    ? ((ScrimInsetsFrameLayout) layout).fitSystemWindows(new Rect(0, 10, 0, 20))
                    : layout instanceof ScrimInsetsLinearLayout
                    ? ((ScrimInsetsLinearLayout) layout).fitSystemWindows(new Rect(0, 10, 0, 20))
                    : ((ScrimInsetsRelativeLayout) layout).fitSystemWindows(new Rect(0, 10, 0, 20));
            // True means the layout consumed the insets rather than passing them on.
            assertTrue(consumed);
            assertFalse(layout.willNotDraw());

            // An exact 100×100 size puts the bands at rows 0 to 10 and 80 to 100.
            layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 100, 100);
            Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            // Row 5 is in the 10-px top band and row 90 in the 20-px bottom band; row 50 lies
            // between them and stays transparent, 0.
            assertEquals(Color.RED, bitmap.getPixel(50, 5));
            assertEquals(Color.RED, bitmap.getPixel(50, 90));
            assertEquals(0, bitmap.getPixel(50, 50));
        }
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenItLeavesTheWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = activity.findViewById(android.R.id.content);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        content.addView(recycler);
        // An adapter with one item, enough for the view to hold one.
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        assertNotNull(recycler.getAdapter());

        // Removing the view from the activity's content detaches it from the window, which drops
        // its adapter.
        content.removeView(recycler);
        assertNull(recycler.getAdapter());
    }
}
