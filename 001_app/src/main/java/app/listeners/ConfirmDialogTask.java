package app.listeners;

import androidx.appcompat.app.AlertDialog;

import xyz.calvevia.android.AndroidProgressCallback;
import xyz.calvevia.android.R;

/**
 * Asks a yes/no question for a waiting progress operation. The same wait lock goes to the yes, no
 * and dismiss listeners, so every way of closing the dialog reaches it.
 */
public final class ConfirmDialogTask implements Runnable {
    public final AndroidProgressCallback callback;
    public final String message;
    public final AndroidProgressCallback.ProgressWaitLock thisObject;

    @Override
    public final void run() {
        AndroidProgressCallback androidProgressCallback = this.callback;
        String str = this.message;
        AndroidProgressCallback.ProgressWaitLock progressWaitLock = this.thisObject;
        AlertDialog.Builder builder = new AlertDialog.Builder(androidProgressCallback.activity);
        String string = androidProgressCallback.activity.getString(R.string.android_progress_callback_confirmation);
        builder.setTitle(string);
        builder.setMessage(str);
        // The yes listener is built with type 0, which selects its lock-handling branch.
        builder.setPositiveButton(androidProgressCallback.activity.getString(R.string.android_progress_callback_yes), new GenericDialogListener(progressWaitLock, 0));
        String noText = androidProgressCallback.activity.getString(R.string.android_progress_callback_no);
        ProgressCancelListener cancelListener = new ProgressCancelListener(progressWaitLock);
        // The negative button must be set before the dialog is created.
        builder.setNegativeButton(noText, cancelListener);
        builder.setOnDismissListener(new ProgressDismissNotifier(progressWaitLock));
        AlertDialog create = builder.create();
        create.show();
    }

    public ConfirmDialogTask(AndroidProgressCallback callback, String message, AndroidProgressCallback.ProgressWaitLock thisObject) {
        this.callback = callback;
        this.message = message;
        this.thisObject = thisObject;
    }
}
