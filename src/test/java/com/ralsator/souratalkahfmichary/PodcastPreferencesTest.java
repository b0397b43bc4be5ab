/*
 * Robolectric tests of the PodcastPreferences screen. Choosing Download in the first preference's
 * dialog stores "DOWNLOAD" under DEFAULT_PLAY_MODE and changes the row's summary. The toolbar's up
 * button finishes the activity. texts flattens a row's text views into one string separated by
 * bars, for comparison.
 */
package com.ralsator.souratalkahfmichary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    /**
     * A text view ends the recursion and adds its text plus a bar. Other views that are not groups
     * add nothing. A row then reads, for example, "Default play mode|Stream|": the title, then the
     * summary.
     */
    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    @Test
    public void choosingDownloadStoresItAndShowsItAsSummary() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // Idling the main looper runs the work queued during setup before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(android.R.id.list);
        // Laying the list out gives it a size, which is when it creates the rows that getChildAt
        // returns.
        list.layout(0, 0, 480, 800);
        assertEquals("Default play mode|Stream|", texts(list.getChildAt(0)));

        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Position 1 of the dialog's list is the choice that stores "DOWNLOAD", as checked below.
        dialog.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // A second layout rebinds the row, so it shows the new summary.
        list.layout(0, 0, 480, 800);

        assertEquals("DOWNLOAD", android.preference.PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("DEFAULT_PLAY_MODE", null));
        assertEquals("Default play mode|Download|", texts(list.getChildAt(0)));
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    }

    @Test
    public void toolbarIsTitledPreferencesAndUpClosesTheScreen() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals("Preferences", activity.toolbar.getTitle().toString());
        // With nothing stored, the default play mode is STREAM.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        ImageButton up = null;
        // The up button is the toolbar's ImageButton child; if there were several, the last one
        // found would be kept.
        for (int i = 0; i < activity.toolbar.getChildCount(); i++) {
            if (activity.toolbar.getChildAt(i) instanceof ImageButton) {
                up = (ImageButton) activity.toolbar.getChildAt(i);
            }
        }
        up.performClick();
        assertTrue(activity.isFinishing());
    }
}
