/*
 * Serves two fragment callbacks through one stored fragment. onDismiss treats it as a
 * MenuDialogFragment and reopens its settings page. A preference click treats it as a
 * BiosSettingsFragment and opens a system picker for any openable file. The picker uses that
 * fragment's importRequestCode. Each callback must only be used with a fragment of the type it
 * casts to, or the cast throws ClassCastException.
 */
package app.listeners;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.SettingsCollectionFragment;

public final class ImportPickerListener implements ControllerSettingsFragment.DismissListener, Preference.OnPreferenceClickListener {
	public final Fragment fragment;

	public ImportPickerListener(Fragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onDismiss() {
		((EmulationActivity.MenuDialogFragment) fragment).showSettingsPage();
	}

	@Override // androidx.preference.Preference.OnPreferenceClickListener
	public final boolean onPreferenceClick(Preference preference) {
		SettingsCollectionFragment.BiosSettingsFragment biosFragment = (SettingsCollectionFragment.BiosSettingsFragment) fragment;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		biosFragment.startActivityForResult(intent, biosFragment.importRequestCode);
		return true;
	}
}
