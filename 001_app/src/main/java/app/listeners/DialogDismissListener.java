/*
 * Button handler that dismisses its dialog, offered as three shared instances.
 */
package app.listeners;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnClickListener {

    public static final DialogDismissListener
        DISMISS_AND_CLOSE = new DialogDismissListener(2),
        DISMISS_AND_RESET = new DialogDismissListener(1),
        DISMISS_ONLY = new DialogDismissListener(0);

    public final int kind;

    @Override
    public final void onClick(DialogInterface d, int which) {
        // All three branches only call dismiss, so every kind, including all three shared
        // instances, behaves the same here.
        switch (kind) {
        case 0:
            d.dismiss();
            return;
        case 1:
            d.dismiss();
            return;
        default:
            d.dismiss();
            return;
        }
    }

    public DialogDismissListener(int kind) {
        this.kind = kind;
    }

}
