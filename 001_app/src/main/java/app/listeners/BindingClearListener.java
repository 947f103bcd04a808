/*
 * Removes the stored value of one input-binding preference when its dialog button is clicked, then
 * refreshes the summary and closes the dialog. If the preference uses a FilePreferenceStore, the
 * key is removed there; otherwise it is removed from SharedPreferences.
 */
package app.listeners;

import android.content.DialogInterface;

import androidx.preference.PreferenceDataStore;

import xyz.calvevia.android.InputBindingPreference;

public final class BindingClearListener implements DialogInterface.OnClickListener {
	public final InputBindingPreference binding;

	public BindingClearListener(InputBindingPreference inputBindingPreference) {
		this.binding = inputBindingPreference;
	}

	@Override // android.content.DialogInterface.OnClickListener
	public final void onClick(DialogInterface dialogInterface, int which) {
		InputBindingPreference preference = binding;
		PreferenceDataStore dataStore = preference.getPreferenceDataStore();
		if (dataStore instanceof FilePreferenceStore) {
			((FilePreferenceStore) dataStore).remove(preference.getKey());
		} else {
			// commit() writes synchronously, so the key is already gone when refreshSummary reads
			// the stored value on the next line.
			preference.getSharedPreferences().edit().remove(preference.getKey()).commit();
		}
		preference.refreshSummary();
		dialogInterface.dismiss();
	}
}
