/*
 * Shows the podcast settings screen. onCreate inflates the layout, puts a
 * PodcastPreferencesFragment into its content container and makes the layout's toolbar the action
 * bar, with an up arrow that closes the activity. The static getDefaultPlayMode reads the value
 * stored under the same "DEFAULT_PLAY_MODE" key that the fragment edits, so other code can read
 * the setting without opening this screen.
 */
package com.ralsator.souratalkahfmichary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    /** Support toolbar from Android, for backward compatibility. */
    protected Toolbar toolbar;
    
    
    /**
     * Returns STREAM when nothing is stored. A stored string is turned back into the enum by name,
     * so it must match a PlayerType constant name exactly or valueOf throws
     * IllegalArgumentException.
     */
    public static PlayerType getDefaultPlayMode (Context context) {
        PlayerType mode = PlayerType.STREAM;

        SharedPreferences sharedPrefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences (context);
        if (sharedPrefs != null) {
            mode = PlayerType.valueOf(
                    sharedPrefs.getString(
                            "DEFAULT_PLAY_MODE",
                            PlayerType.STREAM.name()));
        }
        return mode;
    }

    
    /** Called when the activity starts.
     * 
     * @param savedInstanceState
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Display the fragment as the main content.
        setContentView (R.layout.podcast_preferences_layout);
        // replace removes any fragment already in the container, so a recreated activity ends up
        // with one preferences fragment rather than two stacked ones.
        getSupportFragmentManager().beginTransaction().replace (R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        // using the compatibility toolbar
        toolbar = (Toolbar) findViewById (R.id.toolbar);
        // Without a toolbar view the action bar comes only from the theme, if it has one, which is
        // why the next block checks for null.
        if (toolbar != null) {
            setSupportActionBar (toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }


    /** Handles action bar selection.
     * 
     * @param item
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow finishes the activity. The item is still passed to the superclass
            // afterwards, because the case has no return.
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected (item);
    } // onOptionsItemSelected()


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();

        // Called only after the superclass has finished its own stop handling.
        AdLoader.onActivityStop(this);
    }
}
