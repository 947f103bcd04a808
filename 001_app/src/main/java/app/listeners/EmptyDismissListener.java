package app.listeners;

import android.content.DialogInterface;

import xyz.calvevia.android.TouchscreenController;

/**
 * Shared stateless instance: any button just dismisses the dialog, whatever index is passed.
 */
public final class EmptyDismissListener implements DialogInterface.OnClickListener {
    public static final EmptyDismissListener INSTANCE = new EmptyDismissListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        String[] stringTable = TouchscreenController.STRING_TABLE;
        dialogInterface.dismiss();
    }
}
