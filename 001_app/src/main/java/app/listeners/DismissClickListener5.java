package app.listeners;

import android.content.DialogInterface;

import xyz.calvevia.android.TouchscreenController;

/**
 * Shared stateless instance: every button just dismisses the dialog, whichever was pressed.
 */
public final class DismissClickListener5 implements DialogInterface.OnClickListener {
    public static final DismissClickListener5 INSTANCE = new DismissClickListener5();

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        String[] stringTable = TouchscreenController.STRING_TABLE;
        dialogInterface.dismiss();
    }
}
