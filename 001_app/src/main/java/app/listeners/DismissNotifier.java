/*
 * Releases one waiter on the given lock when the dialog closes, so a thread that called
 * lock.wait() before dismissal resumes afterwards.
 */
package app.listeners;

import android.content.DialogInterface;

public final class DismissNotifier implements DialogInterface.OnDismissListener {
    public final Object lock;

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        synchronized (this.lock) {
            this.lock.notify();
        }
    }

    public DismissNotifier(Object lock) {
        this.lock = lock;
    }
}
