/*
 * Closes the file editor with a cancelled result when the dialog button is clicked.
 */
package app.listeners;

import android.app.Activity;
import android.content.DialogInterface;

import xyz.calvevia.android.FileEditorActivity;

// Dialog click listener that closes the file editor without a result
public final class FileEditorDismissListener implements DialogInterface.OnClickListener {
    public final FileEditorActivity activity;

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The result is set before finish so the calling activity receives RESULT_CANCELED.
        this.activity.setResult(Activity.RESULT_CANCELED);
        this.activity.finish();
    }

    public FileEditorDismissListener(FileEditorActivity activity) {
        this.activity = activity;
    }
}
