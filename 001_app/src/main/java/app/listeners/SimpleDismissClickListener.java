/*
 * Dialog button handler whose two shared instances each dismiss the dialog. Mode 0 takes the first
 * branch and every other mode takes the default branch.
 */
package app.listeners;

import android.content.DialogInterface;

import xyz.calvevia.android.TouchscreenController;

public final class SimpleDismissClickListener implements DialogInterface.OnClickListener {

    public final int mode;

    public static final SimpleDismissClickListener FIRST_INSTANCE = new SimpleDismissClickListener(0);

    public static final SimpleDismissClickListener SECOND_INSTANCE = new SimpleDismissClickListener(1);

    public SimpleDismissClickListener(int mode) {
        this.mode = mode;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                dialogInterface.dismiss();
                return;
            default:
                String[] orientations = TouchscreenController.ORIENTATIONS;
                dialogInterface.dismiss();
                return;
        }
    }
}
