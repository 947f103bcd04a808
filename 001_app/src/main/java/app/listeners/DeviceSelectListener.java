/*
 * Holds the pad fragment and list preference that ControllerMappingListener passes in, as the
 * auto-mapping callback for ControllerAutoMapper.
 */
package app.listeners;

import androidx.preference.ListPreference;

import xyz.calvevia.android.ControllerAutoMapper;
import xyz.calvevia.android.ControllerSettingsFragment;

public final class DeviceSelectListener implements ControllerAutoMapper.AutoMapCallback {
	public final ControllerSettingsFragment.PadFragment fragment;
	public final ListPreference preference;

	public DeviceSelectListener(ControllerSettingsFragment.PadFragment padFragment, ListPreference listPreference) {
		this.fragment = padFragment;
		this.preference = listPreference;
	}
}
