/*
 * Dialog button handler with three shared instances, picked by mode. Modes 0 and 2 dismiss the
 * dialog, while mode 1 returns without acting.
 */
package app.listeners;

import android.content.DialogInterface;

public final class MultiActionClickListener implements DialogInterface.OnClickListener {

    /**
     * Any value other than 0 or 1 takes the default branch and dismisses, just like mode 0.
     */
    public final int mode;

    public static final MultiActionClickListener FIRST_INSTANCE = new MultiActionClickListener(0);

    public static final MultiActionClickListener SECOND_INSTANCE = new MultiActionClickListener(1);

    public static final MultiActionClickListener THIRD_INSTANCE = new MultiActionClickListener(2);

    public MultiActionClickListener(int mode) {
        this.mode = mode;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                dialogInterface.dismiss();
                return;
            case 1:
                // leaves the dialog open
                return;
            default:
                dialogInterface.dismiss();
                return;
        }
    }
}
