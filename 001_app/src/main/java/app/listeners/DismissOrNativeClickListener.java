/*
 * Dialog button listener with two shared instances: action 0 just dismisses the dialog, while any
 * other action hands the dialog and the clicked button to the native library to handle.
 */
package app.listeners;

import android.content.DialogInterface;

import xyz.calvevia.android.NativeLibrary;

// Dialog click listener
public final class DismissOrNativeClickListener implements DialogInterface.OnClickListener {
    public static final DismissOrNativeClickListener DISMISS_ACTION = new DismissOrNativeClickListener(0);
    public static final DismissOrNativeClickListener NATIVE_ACTION = new DismissOrNativeClickListener(1);

    public final int action;

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        switch (this.action) {
            default: {
                // The which value is passed through unchanged, so the native side can tell which
                // button was clicked.
                NativeLibrary.handleDialogClick(dialogInterface, which);
                return;
            }
            case 0: {
                dialogInterface.dismiss();
                return;
            }
        }
    }

    public DismissOrNativeClickListener(int action) {
        this.action = action;
    }
}
