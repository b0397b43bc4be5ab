package com.ralsator.souratalkahfmichary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardTest {
    private static final String PACKAGE = "com.ralsator.souratalkahfmichary.";

    /** A screen below the dashboard whose parent it is, recording the base's calls. */
    public static class ChildScreen extends Dashboard_000 {
        final List<String> calls = new ArrayList<>();

        @Override
        protected boolean isParentReachable() {
            return true;
        }

        @Override
        protected void onToolbarSwatchReady(int baseColor, int accentColor) {
            calls.add("swatch " + Integer.toHexString(baseColor) + " " + Integer.toHexString(accentColor));
        }

        @Override
        public void onDelayedAdLoad() {
            calls.add("ad");
        }
    }

    static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /** Waits for Glide to put the loaded bitmaps of the grid's images in, and returns them. */
    static List<Bitmap> loadedImages(Dashboard_000 activity) {
        List<TintableImageView> images = views(activity.findViewById(R.id.recycler), TintableImageView.class, new ArrayList<>());
        List<Bitmap> bitmaps = new ArrayList<>();
        Broadcasts.await(() -> {
            bitmaps.clear();
            for (TintableImageView image : images) {
                Drawable drawable = image.getDrawable();
                if (drawable instanceof TransitionDrawable) {
                    drawable = ((TransitionDrawable) drawable).getDrawable(1);
                }
                if (drawable instanceof GlideBitmapDrawable) {
                    bitmaps.add(((GlideBitmapDrawable) drawable).getBitmap());
                }
            }
            return bitmaps.size() == images.size();
        });
        return bitmaps;
    }

    @Test
    public void theStartShowsTheDashboardWithTitledItemsAndTheirImages() throws Exception {
        Dashboard_000 activity = (Dashboard_000) Start.launch();
        assertEquals("Dashboard", activity.toolbar.getTitle().toString());

        StringBuilder texts = new StringBuilder();
        Start.collectTexts(activity.findViewById(R.id.recycler), texts);
        assertEquals("Audio\nPodcast\n", texts.toString());
        List<Bitmap> images = loadedImages(activity);
        assertEquals(2, images.size());
        assertEquals(0xFF26A69A, images.get(0).getPixel(5, 5), 0x040404);
        assertEquals(0xFFEF6C00, images.get(1).getPixel(5, 5), 0x040404);
    }

    @Test
    public void imagesComeThroughGlideWithGlideConfigurationsArgb8888() throws Exception {
        for (Bitmap image : loadedImages((Dashboard_000) Start.launch())) {
            assertEquals(Bitmap.Config.ARGB_8888, image.getConfig());
        }
    }

    /** The class of the activity that the next started intent resolves to in the manifest. */
    static String resolvedStart(Dashboard_000 activity) {
        ResolveInfo resolved = activity.getPackageManager().resolveActivity(shadowOf(activity).getNextStartedActivity(), 0);
        return resolved == null ? null : resolved.activityInfo.name;
    }

    @Test
    public void aTapStartsTheScreenNamedAtItsPositionAndAPositionPastTheEndDoesNothing() throws Exception {
        Dashboard_000 activity = (Dashboard_000) Start.launch();
        List<TintableImageView> images = views(activity.findViewById(R.id.recycler), TintableImageView.class, new ArrayList<>());
        DashboardState.restored = true;
        DashboardState.position = 1;

        ((View) images.get(1).getParent()).performClick();
        assertEquals(PACKAGE + "Podcast27367", resolvedStart(activity));
        assertEquals(false, DashboardState.restored);
        assertEquals(0, DashboardState.position);
        ((View) images.get(0).getParent()).performClick();
        assertEquals(PACKAGE + "Audio220490", resolvedStart(activity));

        activity.onItemClick(images.get(0), 2, 2, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void baseShowsTheTitleCallsBackOnceAndUpReturnsToTheParent() {
        ActivityInfo info = new ActivityInfo();
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        info.name = ChildScreen.class.getName();
        info.parentActivityName = PACKAGE + "Dashboard_000";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);

        ChildScreen activity = Robolectric.buildActivity(ChildScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Dashboard", activity.toolbar.getTitle().toString());
        assertEquals(List.of("swatch ff3f51b5 deffffff", "ad"), activity.calls);

        views(activity.toolbar, ImageButton.class, new ArrayList<>()).get(0).performClick();
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, PACKAGE + "Dashboard_000"), up.getComponent());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }
}
