/*
 * Shared, stateless dialog button handlers selected by kind. Kinds 0 and 1 dismiss the dialog, and
 * kind 2 or any other value ignores the click.
 */
package app.listeners;

import android.content.DialogInterface;

public final class DismissOnlyListener implements DialogInterface.OnClickListener {
    /**
     * These are prebuilt instances. The listener keeps no per-dialog state, so one instance can
     * serve many dialogs.
     */
    public static final DismissOnlyListener DISMISS_ONLY = new DismissOnlyListener(0);
    public static final DismissOnlyListener DISMISS_SET_ONE = new DismissOnlyListener(1);
    public static final DismissOnlyListener DISMISS_NOOP = new DismissOnlyListener(2);

    public final int kind;

    public DismissOnlyListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                dialog.dismiss();
                break;
            case 1:
                dialog.dismiss();
                break;
            default:
                break;
        }
    }
}
