/*
 * Stateless dialog button handler that only dismisses the dialog. Because it holds no fields, the
 * single INSTANCE can be shared by any number of dialogs.
 */
package app.listeners;

import android.content.DialogInterface;

public final class DismissOnClickListener3 implements DialogInterface.OnClickListener {

    public static final DismissOnClickListener3 INSTANCE = new DismissOnClickListener3();

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
