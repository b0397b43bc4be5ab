/*
 * Stand-in for the support library's ListPreference: a preference that stores one of its entry
 * values, chosen in a single-choice dialog, and shows the entry of the stored value.
 */
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import java.util.Arrays;

public class ListPreference extends Preference {
    private final CharSequence[] entries;
    private final CharSequence[] entryValues;
    private String value;

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,
                new int[] {android.R.attr.entries, android.R.attr.entryValues});
        entries = a.getTextArray(0);
        entryValues = a.getTextArray(1);
        a.recycle();
    }

    public CharSequence getEntry() {
        int index = Arrays.asList(entryValues).indexOf(value);
        return index >= 0 ? entries[index] : null;
    }

    /**
     * Persists and notifies on every call, even for an unchanged value; the library's setValue
     * notifies only on a change.
     */
    public void setValue(String value) {
        this.value = value;
        persistString(value);
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setValue(restorePersistedValue ? getPersistedString(value) : (String) defaultValue);
    }

    @Override
    protected void onClick() {
        int checked = Arrays.asList(entryValues).indexOf(value);
        // Shows a framework AlertDialog directly, while the library's preference leaves its dialog
        // to the preference fragment.
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setSingleChoiceItems(entries, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newValue = entryValues[which].toString();
                        if (callChangeListener(newValue)) {
                            setValue(newValue);
                        }
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
