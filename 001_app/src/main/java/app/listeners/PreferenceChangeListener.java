/*
 * When the watched preference changes, rebuilds the pad's preference screen: existing pad
 * preferences are cleared first, then re-added for the new value's string form, and returning true
 * lets the change be saved.
 */
package app.listeners;

import androidx.preference.Preference;

import xyz.calvevia.android.ControllerSettingsFragment;

public final class PreferenceChangeListener implements Preference.OnPreferenceChangeListener {

    public final ControllerSettingsFragment.PadFragment owner;

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {

        ControllerSettingsFragment.PadFragment owner = this.owner;
        owner.clearPadPreferences();
        owner.addPadPreferences(newValue.toString());
        return true;
    }

    public PreferenceChangeListener(ControllerSettingsFragment.PadFragment owner) {
        this.owner = owner;
    }
}
