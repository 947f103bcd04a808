/*
 * Responds to a dialog confirmation by asking the native layer to delete the patches and reporting
 * the result with a toast. Patches are reloaded only after a successful delete. On both outcomes
 * the emulator is resumed afterwards, so a dialog shown while emulation is paused always ends by
 * resuming it.
 */
package app.listeners;

import android.content.DialogInterface;
import android.widget.Toast;

import java.util.Objects;

import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.NativeLibrary;

public final class DeletePatchesDialogListener implements DialogInterface.OnClickListener {

    public final EmulationActivity activity;

    public DeletePatchesDialogListener(EmulationActivity emulationActivity) {
        this.activity = emulationActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        EmulationActivity activity = this.activity;
        Objects.requireNonNull(activity);
        if (NativeLibrary.deletePatches()) {
            Toast.makeText(activity, "Successfully deleted patches.", Toast.LENGTH_LONG).show();
            NativeLibrary.reloadPatches();
        } else {
            Toast.makeText(activity, "Failed to delete patches.", Toast.LENGTH_LONG).show();
        }
        activity.resumeVM();
    }
}
