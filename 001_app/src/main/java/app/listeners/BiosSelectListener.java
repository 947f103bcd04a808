/*
 * Click handler for one BIOS entry in a settings screen. It leaves the clicked radio preference as
 * the only checked one in the fragment's BIOS list and saves this entry's BIOS name under
 * Filenames/BIOS.
 */
package app.listeners;

import androidx.preference.Preference;

import java.util.Iterator;

import xyz.calvevia.android.RadioButtonPreference;
import xyz.calvevia.android.SettingsCollectionFragment;

public final class BiosSelectListener implements Preference.OnPreferenceClickListener {
    public final SettingsCollectionFragment.BiosSettingsFragment fragment;
    public final String biosName;

    public BiosSelectListener(SettingsCollectionFragment.BiosSettingsFragment fragment, String biosName) {
        this.fragment = fragment;
        this.biosName = biosName;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        SettingsCollectionFragment.BiosSettingsFragment fragment = this.fragment;
        // Uncheck every other BIOS entry so only the clicked one stays selected.
        Iterator<RadioButtonPreference> iterator = fragment.biosPreferences.iterator();
        while (iterator.hasNext()) {
            RadioButtonPreference other = iterator.next();
            // This is an identity comparison. The clicked preference is skipped here and checked
            // after the loop, so the loop never clears it.
            if (other == preference) {
                continue;
            }
            other.setChecked(false);
        }
        ((RadioButtonPreference) preference).setChecked(true);
        // commit() writes synchronously, so the new name is stored before the click returns.
        // Returning true marks the click as handled.
        fragment.getPreferenceManager().getSharedPreferences().edit().putString("Filenames/BIOS", this.biosName).commit();
        return true;
    }
}
