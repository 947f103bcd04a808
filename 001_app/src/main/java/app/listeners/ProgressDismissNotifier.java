/*
 * Wakes one thread blocked on the progress callback's wait lock once the dialog is dismissed; the
 * notify runs inside a synchronized block on that lock, as Object.notify requires.
 */
package app.listeners;

import android.content.DialogInterface;

import xyz.calvevia.android.AndroidProgressCallback;

public final class ProgressDismissNotifier implements DialogInterface.OnDismissListener {
    public final AndroidProgressCallback.ProgressWaitLock lock;

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        synchronized (this.lock) {
            this.lock.notify();
        }
    }

    public ProgressDismissNotifier(AndroidProgressCallback.ProgressWaitLock lock) {
        this.lock = lock;
    }
}
