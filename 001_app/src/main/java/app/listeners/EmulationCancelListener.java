/*
 * Resumes the emulated machine when a dialog is cancelled, for example by a back press; a plain
 * dismiss does not call onCancel.
 */
package app.listeners;

import android.content.DialogInterface;

import xyz.calvevia.android.EmulationActivity;

public final class EmulationCancelListener implements DialogInterface.OnCancelListener {

    public final EmulationActivity activity;

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.resumeVM();
    }

    public EmulationCancelListener(EmulationActivity emulationActivity) {
        this.activity = emulationActivity;
    }

}
