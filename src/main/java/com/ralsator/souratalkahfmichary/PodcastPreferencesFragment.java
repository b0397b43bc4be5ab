package com.ralsator.souratalkahfmichary;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/** Fragment that belongs to Podcast Preferences display.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /** Reference to default play mode preference to show selected value after the fragment resumes. */
    private ListPreference playModePref;


    /** Inflates the preference screen, sets it and looks up the play mode preference. */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        // Kept so onResume can show the chosen mode; this cast fails if the key names a different
        // preference type.
        playModePref = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }


    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences sharedPrefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPrefs != null) {
            // Unregistered on pause so changes made while hidden do not update a fragment that is
            // not visible.
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // show the selected play mode as summary
        playModePref.setSummary (playModePref.getEntry().toString());

        SharedPreferences sharedPrefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPrefs != null) {
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }
    }


    /**
     * Occurs when a shared preference is changed.
     * 
     * @param sharedPreferences shared preferences where the change took place
     * @param key the key that changed
     */
    @Override
    public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key) {
        Preference pref = findPreference(key);
        
        // we are only interested in list prefs anyway
        if (pref instanceof ListPreference) {
            // we set the summary of the selected value, making it look as the selected option
            ListPreference listPref = (ListPreference) pref;
            // The entry of the selected value becomes the summary, so the list shows its choice
            // without being opened.
            pref.setSummary (
                    listPref.getEntry()
            );
        }
    } // onSharedPreferenceChanged()

}
