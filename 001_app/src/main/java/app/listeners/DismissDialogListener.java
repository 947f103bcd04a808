/*
 * Dialog button handler that closes its dialog; two shared instances exist for modes 0 and 1, and
 * both modes run the same dismiss call, so either instance can be reused across dialogs.
 */
package app.listeners;

import android.content.DialogInterface;

public final class DismissDialogListener implements DialogInterface.OnClickListener {
    public final static DismissDialogListener zeroInstance = new DismissDialogListener(0);
    public final static DismissDialogListener oneInstance = new DismissDialogListener(1);
    public final int mode;

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        switch (mode) {
            case 0: {
                dialogInterface.dismiss();
                break;
            }
            default: {
                dialogInterface.dismiss();
                break;
            }
        }
    }

    public DismissDialogListener(final int mode) {
        this.mode = mode;
    }
}
