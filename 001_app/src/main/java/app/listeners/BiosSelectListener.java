package app.listeners;

import androidx.preference.Preference;

import java.util.Iterator;

import xyz.calvevia.android.RadioButtonPreference;
import xyz.calvevia.android.SettingsCollectionFragment;

public final class BiosSelectListener implements Preference.OnPreferenceClickListener {
    public final SettingsCollectionFragment.BiosSettingsFragment preferenceGroup;
    public final String biosName;

    public BiosSelectListener(SettingsCollectionFragment.BiosSettingsFragment preferenceGroup, String biosName) {
        this.preferenceGroup = preferenceGroup;
        this.biosName = biosName;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        SettingsCollectionFragment.BiosSettingsFragment preferenceGroup = this.preferenceGroup;
        // Uncheck every other BIOS entry so only the clicked one stays selected.
        Iterator<RadioButtonPreference> iterator = preferenceGroup.biosPreferences.iterator();
        while (iterator.hasNext()) {
            RadioButtonPreference other = iterator.next();
            // This is a reference comparison. The clicked preference is skipped here and checked
            // after the loop.
            if (other == preference) {
                continue;
            }
            other.setChecked(false);
        }
        ((RadioButtonPreference) preference).setChecked(true);
        // commit() stores the chosen BIOS name synchronously. Returning true marks the click as
        // handled.
        preferenceGroup.getPreferenceManager().getSharedPreferences().edit().putString("Filenames/BIOS", this.biosName).commit();
        return true;
    }
}
