/*
 * Resumes the emulation activity's VM whenever the attached dialog is dismissed. Because
 * OnDismissListener fires on every dismissal, a button, a back press or a direct dismiss() call
 * all lead to the resume.
 */
package app.listeners;

import android.content.DialogInterface;

import xyz.calvevia.android.EmulationActivity;

public final class EmulationDismissListener implements DialogInterface.OnDismissListener {
    public final EmulationActivity activity;

    public EmulationDismissListener(EmulationActivity emulationActivity) {
        this.activity = emulationActivity;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        activity.resumeVM();
    }
}
