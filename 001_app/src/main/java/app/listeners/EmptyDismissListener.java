/*
 * Stateless shared dialog button handler. Despite the name it does act: it dismisses the dialog
 * for any button.
 */
package app.listeners;

import android.content.DialogInterface;

public final class EmptyDismissListener implements DialogInterface.OnClickListener {
    public static final EmptyDismissListener INSTANCE = new EmptyDismissListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
