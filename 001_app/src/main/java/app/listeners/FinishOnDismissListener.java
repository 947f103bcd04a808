/*
 * Dismiss listener whose type picks the action: type 0 calls resumeVM on an EmulationActivity, and
 * any other type finishes a MainActivity. The target is stored as AppCompatActivity and narrowed
 * on each dismiss, so passing the wrong activity for the type throws ClassCastException at that
 * point.
 */
package app.listeners;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.MainActivity;

public final class FinishOnDismissListener implements DialogInterface.OnDismissListener {
    public final int type;
    public final AppCompatActivity target;

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.type) {
            case 0: {
                ((EmulationActivity) this.target).resumeVM();
                return;
            }
            default: {
                ((MainActivity) this.target).finish();
                return;
            }
        }
    }

    public FinishOnDismissListener(AppCompatActivity baseActivity, int type) {
        this.type = type;
        this.target = baseActivity;
    }
}
