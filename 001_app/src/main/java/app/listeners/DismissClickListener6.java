/*
 * Dialog button handler whose two shared instances both close the dialog they are attached to.
 */
package app.listeners;

import android.content.DialogInterface;

/**
 * Both shared instances only dismiss the dialog.
 */
public final class DismissClickListener6 implements DialogInterface.OnClickListener {

    /**
     * 0 for CLEAR_INSTANCE and 1 for CLOSE_INSTANCE; any value other than 0 takes the default
     * branch.
     */
    public final int mode;

    public static final DismissClickListener6 CLEAR_INSTANCE = new DismissClickListener6(0);

    public static final DismissClickListener6 CLOSE_INSTANCE = new DismissClickListener6(1);

    public DismissClickListener6(int mode) {
        this.mode = mode;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                dialogInterface.dismiss();
                return;
            default:
                dialogInterface.dismiss();
                return;
        }
    }
}
