/*
 * Runnable that shows an error dialog in the callback's activity with the given message and a
 * localized OK button. When the dialog closes by any route, a DismissNotifier built from
 * thisObject runs, so thisObject is handed on at dismissal rather than at the button press.
 */
package app.listeners;

import androidx.appcompat.app.AlertDialog;

import xyz.calvevia.android.AndroidProgressCallback;
import xyz.calvevia.android.R;

public final class ErrorDialogTask implements Runnable {
    public final AndroidProgressCallback callback;
    public final String message;
    public final Object thisObject;

    @Override
    public final void run() {
        AndroidProgressCallback androidProgressCallback = this.callback;
        AlertDialog.Builder builder = new AlertDialog.Builder(androidProgressCallback.activity);
        builder.setTitle("Error");
        builder.setMessage(this.message);
        builder.setPositiveButton(androidProgressCallback.activity.getString(R.string.android_progress_callback_ok), DismissOnClickListener3.INSTANCE);
        builder.setOnDismissListener(new DismissNotifier(this.thisObject));
        AlertDialog create = builder.create();
        create.show();
    }

    public ErrorDialogTask(AndroidProgressCallback callback, String message, Object thisObject) {
        this.callback = callback;
        this.message = message;
        this.thisObject = thisObject;
    }
}
