/*
 * One click listener class for two preferences, chosen by kind. With kind 0 the owner must be a
 * QuickMenuFragment: it toggles the limiter mode with 3 and dismisses the quick menu. Any other
 * kind requires a MemoryCardSettingsFragment as the owner. It opens a chooser for any openable
 * file and uses request code 2, which that fragment's result handling has to match.
 */
package app.listeners;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.SettingsCollectionFragment;

public final class PreferenceClickListener2 implements Preference.OnPreferenceClickListener {
	public final int kind;
	public final PreferenceFragmentCompat owner;

	public PreferenceClickListener2(PreferenceFragmentCompat fragment, int kind) {
		this.kind = kind;
		this.owner = fragment;
	}

	@Override // androidx.preference.Preference.OnPreferenceClickListener
	public final boolean onPreferenceClick(Preference preference) {
		switch (kind) {
			case 0: {
				EmulationActivity.QuickMenuFragment menuFragment = (EmulationActivity.QuickMenuFragment) owner;
				NativeLibrary.toggleLimiterMode(3);
				menuFragment.dialog.dismissMenu(true);
				return true;
			}
			default: {
				Fragment memoryCardFragment = (SettingsCollectionFragment.MemoryCardSettingsFragment) owner;
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("*/*");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				memoryCardFragment.startActivityForResult(Intent.createChooser(intent, "Choose Memory Card Image"), 2);
				return true;
			}
		}
	}
}
