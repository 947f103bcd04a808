/*
 * Runnable that builds and shows a yes/no confirmation dialog from the callback's activity, with
 * localized title and button texts and the given message. All three listeners it attaches share
 * the same wait lock: the positive button gets a GenericDialogListener with code 0, the negative
 * button a ProgressCancelListener, and dismissal a ProgressDismissNotifier. The lock therefore
 * reaches every path by which the dialog can close.
 */
package app.listeners;

import androidx.appcompat.app.AlertDialog;

import xyz.calvevia.android.AndroidProgressCallback;
import xyz.calvevia.android.R;

public final class ConfirmDialogTask implements Runnable {
    public final AndroidProgressCallback callback;
    public final String message;
    public final AndroidProgressCallback.ProgressWaitLock waitLock;

    @Override
    public final void run() {
        AndroidProgressCallback androidProgressCallback = this.callback;
        AndroidProgressCallback.ProgressWaitLock progressWaitLock = this.waitLock;
        AlertDialog.Builder builder = new AlertDialog.Builder(androidProgressCallback.activity);
        builder.setTitle(androidProgressCallback.activity.getString(R.string.android_progress_callback_confirmation));
        builder.setMessage(this.message);
        builder.setPositiveButton(androidProgressCallback.activity.getString(R.string.android_progress_callback_yes), new GenericDialogListener(progressWaitLock, 0));
        String noText = androidProgressCallback.activity.getString(R.string.android_progress_callback_no);
        ProgressCancelListener cancelListener = new ProgressCancelListener(progressWaitLock);
        // The negative button must be set before the dialog is created.
        builder.setNegativeButton(noText, cancelListener);
        // Android dismisses an AlertDialog after a button click, and also on back press or an
        // outside touch, so this listener runs in all of those cases as well as after either
        // button.
        builder.setOnDismissListener(new ProgressDismissNotifier(progressWaitLock));
        builder.create().show();
    }

    public ConfirmDialogTask(AndroidProgressCallback callback, String message, AndroidProgressCallback.ProgressWaitLock waitLock) {
        this.callback = callback;
        this.message = message;
        this.waitLock = waitLock;
    }
}
