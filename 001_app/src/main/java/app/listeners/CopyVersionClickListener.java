/*
 * Dialog button handler that copies the given text to the system clipboard with the label App
 * Version. The StringBuilder is read at click time, so anything appended to it before the click is
 * included.
 */
package app.listeners;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import xyz.calvevia.android.MainActivity;

public final class CopyVersionClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final StringBuilder text;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        ClipboardManager clipboardManager = (ClipboardManager) this.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // getSystemService can return null, and in that case the click does nothing.
        if (clipboardManager != null) {
            clipboardManager.setPrimaryClip(ClipData.newPlainText("App Version", this.text));
        }
    }

    public CopyVersionClickListener(MainActivity mainActivity, StringBuilder sb) {
        this.activity = mainActivity;
        this.text = sb;
    }
}
