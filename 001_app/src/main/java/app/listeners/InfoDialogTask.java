/*
 * Runnable that shows an information dialog in the callback's activity with a localized title, the
 * given message, and a localized OK button backed by SimpleDismissClickListener.FIRST_INSTANCE.
 * Closing the dialog by any route runs a DismissLockNotifier built from thisObject, so thisObject
 * is reached on dismiss rather than on the button press itself.
 */
package app.listeners;

import androidx.appcompat.app.AlertDialog;

import xyz.calvevia.android.AndroidProgressCallback;
import xyz.calvevia.android.R;

public final class InfoDialogTask implements Runnable {
    public final AndroidProgressCallback callback;
    public final String message;
    public final Object thisObject;

    @Override
    public final void run() {
        AndroidProgressCallback androidProgressCallback = this.callback;
        AlertDialog.Builder builder = new AlertDialog.Builder(androidProgressCallback.activity);
        String string = androidProgressCallback.activity.getString(R.string.android_progress_callback_information);
        builder.setTitle(string);
        builder.setMessage(this.message);
        builder.setPositiveButton(androidProgressCallback.activity.getString(R.string.android_progress_callback_ok), SimpleDismissClickListener.FIRST_INSTANCE);
        // Set on the builder, so it also fires on a back press or an outside touch, not only after
        // OK.
        builder.setOnDismissListener(new DismissLockNotifier(this.thisObject));
        AlertDialog create = builder.create();
        create.show();
    }

    public InfoDialogTask(AndroidProgressCallback callback, String message, Object thisObject) {
        this.callback = callback;
        this.message = message;
        this.thisObject = thisObject;
    }
}
