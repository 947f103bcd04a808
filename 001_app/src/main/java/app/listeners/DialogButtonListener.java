/*
 * Any button of the dialog opens the system folder picker for the activity. The pressed button is
 * not consulted; only kind is, and it picks the request code that carries the result.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import xyz.calvevia.android.MainActivity;

/**
 * The data transfer dialog's buttons: opens the folder picker, whose result comes back as request
 * code 10 + kind (kind 1, export, gives 11).
 */
public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int kind;

    public DialogButtonListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Read, write and prefix grants together let the chosen tree and the documents beneath it
        // be used once the result arrives.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        // If starting the picker throws, for example because no app handles it, a long toast is
        // shown and the click ends normally.
        try {
            activity.startActivityForResult(intent, 10 + kind);
        } catch (Exception e) {
            Toast.makeText(activity, "Failed to start ACTION_OPEN_DOCUMENT_TREE intent.", Toast.LENGTH_LONG).show();
        }
    }
}
