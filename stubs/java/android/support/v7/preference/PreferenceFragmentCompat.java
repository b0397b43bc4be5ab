/*
 * Stand-in for the support library's PreferenceFragmentCompat: the framework PreferenceFragment,
 * which asks its subclass for the preferences in onCreatePreferences.
 */
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // rootKey is always null; the library reads it from the arguments.
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public Preference findPreference(CharSequence key) {
        return (Preference) super.findPreference(key);
    }
}
