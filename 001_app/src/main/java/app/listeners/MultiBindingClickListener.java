package app.listeners;

import android.content.DialogInterface;

import androidx.preference.PreferenceDataStore;

import xyz.calvevia.android.InputBindingPreference;

/**
 * A pick in a row's list of bindings: an existing binding is replaced by the next input, and the
 * last entry adds one more binding to the set.
 */
public final class MultiBindingClickListener implements DialogInterface.OnClickListener {
    public final InputBindingPreference preference;
    public final String[] bindingNames;
    public final String[] bindingStrings;

    public MultiBindingClickListener(InputBindingPreference preference, String[] bindingNames, String[] bindingStrings) {
        this.preference = preference;
        this.bindingNames = bindingNames;
        this.bindingStrings = bindingStrings;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // bindingNames has no entry for the trailing "add new" item.
        final boolean existing = which < bindingNames.length;
        final PreferenceDataStore store = preference.getPreferenceDataStore();
        final ControllerBindingDialog bindingDialog = new ControllerBindingDialog(preference.getContext(),
                store instanceof FilePreferenceStore ? (FilePreferenceStore) store : null, preference.displayName,
                preference.getKey(), existing ? bindingNames[which] : null, existing ? bindingStrings[which] : null,
                preference.bindingMode, true);
        bindingDialog.setOnDismissListener(new DismissHandler(preference, 1));
        dialog.dismiss();
        bindingDialog.show();
    }
}
