/*
 * Reacts to a device type change by rebuilding the USB device preferences, and to a click by
 * resetting the parent game settings to defaults.
 */
package app.listeners;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.GameSettingsFragment;

/**
 * Serves two roles by cast alone: onPreferenceChange treats the target as a UsbDeviceFragment, and
 * onPreferenceClick treats it as a GeneralSettingsFragment. Wiring in the wrong fragment throws
 * ClassCastException.
 */
public final class SettingChangeListener implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    public final PreferenceFragmentCompat target;

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        ControllerSettingsFragment.UsbDeviceFragment usbDeviceFragment = (ControllerSettingsFragment.UsbDeviceFragment) this.target;
        // Order matters here. The old preferences are removed while deviceType still holds the
        // previous value; then the new value is stored, the subtype index is reloaded for it, and
        // the preferences are added back for the new type.
        usbDeviceFragment.removeUsbPreferences(false);
        // A null newValue throws NullPointerException here, after the old preferences have already
        // been removed.
        usbDeviceFragment.deviceType = newValue.toString();
        usbDeviceFragment.loadSubtypeIndex();
        usbDeviceFragment.addUsbPreferences(false);
        // Returning true lets the preference store the new value.
        return true;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        GameSettingsFragment.BaseSettingsFragment generalSettingsFragment = (GameSettingsFragment.GeneralSettingsFragment) this.target;
        GameSettingsFragment.resetToDefaults(generalSettingsFragment.parent, true);
        return true;
    }

    public SettingChangeListener(PreferenceFragmentCompat fragment) {
        this.target = fragment;
    }
}
