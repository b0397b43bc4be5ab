/*
 * Robolectric tests of the dashboard that Start launches: its toolbar title, the item texts in the
 * recycler, the colour and pixel format of the bitmaps Glide puts into the item images, and which
 * activity a tap starts. Helpers walk the view tree to find the image views, poll until every
 * image holds a Glide bitmap, and resolve the next started intent against the manifest. Native
 * graphics mode gives the bitmaps real pixel data for the colour checks to read.
 */
package com.ralsator.souratalkahfmichary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardTest {
    private static final String PACKAGE = "com.ralsator.souratalkahfmichary.";

    /**
     * Walks the tree depth-first and adds each view before its children, so matches come out in
     * layout order. The caller's list is filled through the recursion and returned.
     */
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
        // The image views are collected once, before the wait begins.
        List<TintableImageView> images = views(activity.findViewById(R.id.recycler), TintableImageView.class, new ArrayList<>());
        List<Bitmap> bitmaps = new ArrayList<>();
        // The list is rebuilt on every poll, so a round that sees only some images loaded leaves
        // no partial result behind. The wait ends once each image view holds a bitmap.
        Broadcasts.await(() -> {
            bitmaps.clear();
            for (TintableImageView image : images) {
                Drawable drawable = image.getDrawable();
                // While Glide cross-fades, the image holds a TransitionDrawable, and its layer 1
                // is the incoming image.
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
        // The two items show in order: Audio, then Podcast.
        assertEquals("Audio\nPodcast\n", texts.toString());
        List<Bitmap> images = loadedImages(activity);
        assertEquals(2, images.size());
        // Pixel (5, 5) of each image is compared with the expected colour, with the tolerance
        // applied to the packed colour value taken as one number.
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
        // Robolectric's getNextStartedActivity removes the intent it returns, so each call looks
        // at the next start. The package manager then maps the intent to the class name declared
        // in the manifest, and the result is null when no activity matches.
        ResolveInfo resolved = activity.getPackageManager().resolveActivity(shadowOf(activity).getNextStartedActivity(), 0);
        return resolved == null ? null : resolved.activityInfo.name;
    }

    @Test
    public void aTapStartsTheScreenNamedAtItsPositionAndAPositionPastTheEndDoesNothing() throws Exception {
        Dashboard_000 activity = (Dashboard_000) Start.launch();
        List<TintableImageView> images = views(activity.findViewById(R.id.recycler), TintableImageView.class, new ArrayList<>());
        // Both state fields are first set away from their defaults, so the test can see a tap
        // reset them to false and 0.
        DashboardState.restored = true;
        DashboardState.position = 1;

        ((View) images.get(1).getParent()).performClick();
        // The click goes to the image's parent, the item view that listens for taps. The second
        // item starts the Podcast27367 screen and clears the saved dashboard state.
        assertEquals(PACKAGE + "Podcast27367", resolvedStart(activity));
        assertEquals(false, DashboardState.restored);
        assertEquals(0, DashboardState.position);
        ((View) images.get(0).getParent()).performClick();
        assertEquals(PACKAGE + "Audio220490", resolvedStart(activity));

        // Position 2 is past the two items, so nothing starts. Earlier starts were already taken
        // off the queue by resolvedStart, which leaves the queue empty.
        activity.onItemClick(images.get(0), 2, 2, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
