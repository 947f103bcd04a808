/*
 * Dismiss listener whose type picks the target. Type 0 calls resumeVM on an EmulationActivity, and
 * any other type calls onDialogDismissed on an InputBindingPreference. The target is cast on each
 * dismiss, so a mismatch throws ClassCastException at that point.
 */
package app.listeners;

import android.content.DialogInterface;

import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.InputBindingPreference;

public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final int type;
    public final Object target;

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.type) {
            case 0: {
                ((EmulationActivity) this.target).resumeVM();
                return;
            }
            default:
                ((InputBindingPreference) this.target).onDialogDismissed();
                return;
        }
    }

    public DismissHandler(Object target, int type) {
        this.type = type;
        this.target = target;
    }
}
