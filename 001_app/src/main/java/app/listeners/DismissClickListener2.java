/*
 * Stateless button handler that dismisses its dialog; the single shared INSTANCE can serve any
 * number of dialogs.
 */
package app.listeners;

import android.content.DialogInterface;

public final class DismissClickListener2 implements DialogInterface.OnClickListener {

    public static final DismissClickListener2 INSTANCE = new DismissClickListener2();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
