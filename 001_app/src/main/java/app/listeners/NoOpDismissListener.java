/*
 * Shared stateless dialog button handler. Despite its name it dismisses the dialog for any button.
 */
package app.listeners;

import android.content.DialogInterface;

public final class NoOpDismissListener implements DialogInterface.OnClickListener {
    public static final NoOpDismissListener INSTANCE = new NoOpDismissListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
