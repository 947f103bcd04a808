/*
 * Stateless dialog button handler, shared through INSTANCE, that closes the dialog whichever
 * button was pressed.
 */
package app.listeners;

import android.content.DialogInterface;

public final class DismissClickListener5 implements DialogInterface.OnClickListener {
    public static final DismissClickListener5 INSTANCE = new DismissClickListener5();

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
