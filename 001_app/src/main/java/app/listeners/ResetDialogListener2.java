/*
 * Shared button handler that dismisses its dialog; ClearBindingsPreferenceListener uses it for the
 * "no" answer of its confirmation.
 */
package app.listeners;

import android.content.DialogInterface;

import xyz.calvevia.android.ControllerSettingsFragment;

public final class ResetDialogListener2 implements DialogInterface.OnClickListener {
    public static final ResetDialogListener2 instance = new ResetDialogListener2();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        final int default_INDEX = ControllerSettingsFragment.PadFragment.DEFAULT_INDEX;
        dialogInterface.dismiss();
    }
}
