package app.listeners;

import androidx.appcompat.app.AlertController;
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
        AlertController.AlertParams params = builder.a;
        params.d = string;
        params.f = str;
        // The yes listener is built with type 0, which selects its lock-handling branch.
        builder.h(androidProgressCallback.activity.getString(R.string.android_progress_callback_yes), new GenericDialogListener(progressWaitLock, 0));
        String noText = androidProgressCallback.activity.getString(R.string.android_progress_callback_no);
        ProgressCancelListener cancelListener = new ProgressCancelListener(progressWaitLock);
        AlertController.AlertParams negativeParams = builder.a;
        // The negative button is written straight into the same params the builder uses, so it
        // must be set before the dialog is created.
        negativeParams.i = noText;
        negativeParams.j = cancelListener;
        negativeParams.n = new ProgressDismissNotifier(progressWaitLock);
        AlertDialog create = builder.a();
        create.show();
    }

    public ConfirmDialogTask(AndroidProgressCallback callback, String message, AndroidProgressCallback.ProgressWaitLock thisObject) {
        this.callback = callback;
        this.message = message;
        this.thisObject = thisObject;
    }
}
