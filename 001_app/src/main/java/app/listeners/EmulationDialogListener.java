/*
 * Dialog button handler that resumes the emulation on the captured activity, whatever button index
 * is reported.
 */
package app.listeners;

import android.content.DialogInterface;

import xyz.calvevia.android.EmulationActivity;

public final class EmulationDialogListener implements DialogInterface.OnClickListener {

    public final EmulationActivity activity;

    public EmulationDialogListener(EmulationActivity emulationActivity) {
        this.activity = emulationActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        activity.resumeVM();
    }
}
