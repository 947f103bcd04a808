/*
 * When the dialog is dismissed, wakes one thread waiting on the shared lock object; notify is
 * called while holding that lock's monitor, as Java requires.
 */
package app.listeners;

import android.content.DialogInterface;

public final class DismissLockNotifier implements DialogInterface.OnDismissListener {
    public final Object lock;

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        synchronized (lock) {
            lock.notify();
        }
    }

    public DismissLockNotifier(Object lock) {
        this.lock = lock;
    }
}
