package app.listeners;

import android.content.DialogInterface;

import xyz.calvevia.android.ControllerSettingsFragment;

/**
 * Shared stateless instance: any button simply dismisses the dialog, whatever index is passed.
 */
public final class NoOpDismissListener implements DialogInterface.OnClickListener {
    public static final NoOpDismissListener INSTANCE = new NoOpDismissListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        char[] charTable = ControllerSettingsFragment.CHAR_TABLE;
        dialogInterface.dismiss();
    }
}
