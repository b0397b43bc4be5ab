package com.ralsator.souratalkahfmichary;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/** Fragment that belongs to Podcast Preferences display.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /** Reference to default play mode preference to show selected value after the fragment resumes. */
    private ListPreference playModePref;


    /** Inflates the preference screen, sets it and looks up the play mode preference. */
    @Override
    public final void a() {
        // Needs the preference manager that super.onCreate sets up; the screen cannot be inflated
        // without it.
        if (this.a == null)
            throw new RuntimeException("This should be called after super.onCreate.");

        // Inflate the layout
        PreferenceScreen prefScreen = this.a.a(d_3, b());
        // Set the preferences
        android.support.v7.preference.d preferenceManager = this.a;
        boolean screenChanged;
        // The screen is replaced only when it differs; the old screen is detached first.
        if (prefScreen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = prefScreen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }
        if (screenChanged && prefScreen != null) {
            b = true;
            // Posts message 1 only once, even if the screen is set again before the message is
            // handled.
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // Kept so onResume can show the chosen mode; this cast fails if the key names a different
        // preference type.
        playModePref = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }


    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences sharedPrefs = android.support.v7.preference.d.a(getActivity());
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
        playModePref.a ((CharSequence) playModePref.f().toString());

        SharedPreferences sharedPrefs = android.support.v7.preference.d.a(getActivity());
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
        Preference pref = a(key);
        
        // we are only interested in list prefs anyway
        if (pref instanceof ListPreference) {
            // we set the summary of the selected value, making it look as the selected option
            ListPreference listPref = (ListPreference) pref;
            // The entry of the selected value becomes the summary, so the list shows its choice
            // without being opened.
            pref.a (
                    listPref.f()
            );
        }
    } // onSharedPreferenceChanged()

}
