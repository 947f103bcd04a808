/*
 * Cancel handler for a progress dialog: it clears the wait lock's active flag, where code reading
 * that lock can see it, and then closes the dialog.
 */
package app.listeners;

import android.content.DialogInterface;

import xyz.calvevia.android.AndroidProgressCallback;

public final class ProgressCancelListener implements DialogInterface.OnClickListener {
    public final AndroidProgressCallback.ProgressWaitLock waitLock;

    public ProgressCancelListener(AndroidProgressCallback.ProgressWaitLock progressWaitLock) {
        this.waitLock = progressWaitLock;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The flag is cleared before dismissal, so it is already false by the time the dialog goes
        // away.
        this.waitLock.active = false;
        dialogInterface.dismiss();
    }
}
