/*
 * Shared dialog button handlers CLEAR and DISMISS. Both type values take the same path and only
 * dismiss the dialog, so the two instances behave identically.
 */
package app.listeners;

import android.content.DialogInterface;

public final class ClearOrDismissClickListener implements DialogInterface.OnClickListener {
    public static final ClearOrDismissClickListener CLEAR = new ClearOrDismissClickListener(0);
    public static final ClearOrDismissClickListener DISMISS = new ClearOrDismissClickListener(1);
    public final int type;

    public ClearOrDismissClickListener(int type) {
        this.type = type;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.type) {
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
}
