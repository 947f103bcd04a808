/*
 * Dialog button handler that, by kind, either clears one controller port's bindings or opens the
 * patches menu on the emulation activity.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.Objects;

import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.R;

public final class BindingsDialogListener implements DialogInterface.OnClickListener {
    public final Object owner;
    public final int kind;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Kind 0 expects owner to be a PadFragment and any other kind expects an
        // EmulationActivity; the casts throw if they do not match.
        switch (kind) {
            case 0: {
                final ControllerSettingsFragment.PadFragment padFragment = (ControllerSettingsFragment.PadFragment) owner;
            Objects.requireNonNull(padFragment);
            // The dialog is dismissed before any preferences are touched, so it closes even if
            // clearing throws.
            dialogInterface.dismiss();
            if (padFragment.parent.isPerGameSettings()) {
                FilePreferenceStore filePreferenceStore = padFragment.parent.gameSettings;
                // Opening a batch defers the store's file write, so changes made through the store
                // by the three clear passes are saved once at endBatch instead of after each
                // change.
                filePreferenceStore.beginBatch();
                ControllerSettingsFragment.PadFragment.clearBindings(filePreferenceStore, padFragment.bindingsCategory);
                ControllerSettingsFragment.PadFragment.clearBindings(filePreferenceStore, padFragment.vibrationCategory);
                ControllerSettingsFragment.PadFragment.clearBindings(filePreferenceStore, padFragment.macrosCategory);
                filePreferenceStore.endBatch();
            } else {
                final SharedPreferences.Editor edit = padFragment.getPreferenceManager().getSharedPreferences().edit();
                ControllerSettingsFragment.PadFragment.clearBindings(edit, padFragment.bindingsCategory);
                ControllerSettingsFragment.PadFragment.clearBindings(edit, padFragment.vibrationCategory);
                ControllerSettingsFragment.PadFragment.clearBindings(edit, padFragment.macrosCategory);
                // commit writes synchronously, so the entries are gone before the toast reports
                // success.
                edit.commit();
            }
            // The message resource is formatted with the pad's port number.
            Toast.makeText(padFragment.parent.getContext(), padFragment.parent.getString(R.string.controller_settings_clear_controller_bindings_done, new Object[] { padFragment.port }), Toast.LENGTH_LONG).show();
                return;
            }
            default: {
            ((EmulationActivity) owner).showPatchesMenu();
            }
        }
    }

    public BindingsDialogListener(final Object owner, final int kind) {
        this.kind = kind;
        this.owner = owner;
    }
}
