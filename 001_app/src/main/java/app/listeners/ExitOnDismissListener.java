/*
 * Dismiss listener that calls resumeVM on the given EmulationActivity every time the dialog is
 * dismissed, whether by a button, a back press or an outside touch.
 */
package app.listeners;

import android.content.DialogInterface;

import xyz.calvevia.android.EmulationActivity;

public final class ExitOnDismissListener implements DialogInterface.OnDismissListener {
    public final EmulationActivity activity;

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        activity.resumeVM();
    }

    public ExitOnDismissListener(EmulationActivity emulationActivity) {
        this.activity = emulationActivity;
    }
}
