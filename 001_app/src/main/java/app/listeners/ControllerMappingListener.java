/*
 * Opens the auto-mapping flow for one pad when its preference is clicked. It gathers the input
 * devices that EmulationSurfaceView accepts as both supported and mappable, then shows either a
 * "no devices" message or a list of their names. A picked name goes to SelectionClickListener
 * together with the ControllerAutoMapper. That mapper is built for the fragment's port and reports
 * back through a DeviceSelectListener holding the same fragment and list preference.
 */
package app.listeners;

import android.view.InputDevice;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import java.util.ArrayList;

import xyz.calvevia.android.ControllerAutoMapper;
import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.EmulationSurfaceView;
import xyz.calvevia.android.R;

public final class ControllerMappingListener implements Preference.OnPreferenceClickListener {
	public final ControllerSettingsFragment.PadFragment fragment;
	public final ListPreference preference;

	public ControllerMappingListener(ControllerSettingsFragment.PadFragment padFragment, ListPreference listPreference) {
		this.fragment = padFragment;
		this.preference = listPreference;
	}

	@Override // androidx.preference.Preference.OnPreferenceClickListener
	public final boolean onPreferenceClick(Preference preference) {
		boolean handled;
		ControllerSettingsFragment.PadFragment padFragment = this.fragment;
		// The mapper is created before the device check because both dialog branches take their
		// context from it.
		ControllerAutoMapper controllerAutoMapper = new ControllerAutoMapper(padFragment.getContext(), padFragment.port, new DeviceSelectListener(padFragment, this.preference));
		ArrayList devices = new ArrayList();
		// getDeviceIds reflects the devices connected at click time, so the list is rebuilt on
		// every click. An id whose device has gone returns null and is skipped.
		for (int i : InputDevice.getDeviceIds()) {
			InputDevice device = InputDevice.getDevice(i);
			if (device != null && EmulationSurfaceView.isSupportedDevice(device) && EmulationSurfaceView.isMappableDevice(device)) {
				devices.add(device);
			}
		}
		// With no matching device, only an OK dialog is shown and no mapping starts.
		if (devices.isEmpty()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(controllerAutoMapper.context);
			builder.setMessage(R.string.controller_auto_mapping_no_devices);
			builder.setPositiveButton(R.string.android_progress_callback_ok, DismissOnClickListener3.INSTANCE);
			builder.create().show();
			handled = true;
		} else {
			// Names are filled in list order, so the clicked position indexes the same device in
			// devices.
			String[] names = new String[devices.size()];
			for (int i = 0; i < devices.size(); i++) {
				names[i] = ((InputDevice) devices.get(i)).getName();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(controllerAutoMapper.context);
			builder.setTitle(R.string.controller_auto_mapping_select_device);
			builder.setItems(names, new SelectionClickListener(controllerAutoMapper, devices));
			builder.create().show();
			handled = true;
		}
		// Both branches report the click as handled, so the result is always true.
		return handled;
	}
}
