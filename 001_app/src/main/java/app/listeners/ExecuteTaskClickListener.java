/*
 * Carries an import task, activity, index and options from dialog setup to the click, where they
 * are passed together to a new ShowDialogTask.
 */
package app.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.databinding.ImportOptions;

// Runs the handler's task on a background thread when the dialog button is clicked
public final class ExecuteTaskClickListener implements DialogInterface.OnClickListener {
    public final DataImporter.ImportTask task;
    public final Activity activity;
    public final int index;
    public final ImportOptions options;

    public ExecuteTaskClickListener(DataImporter.ImportTask task, Activity activity, int index, ImportOptions options) {
        this.task = task;
        this.activity = activity;
        this.index = index;
        this.options = options;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The clicked button is ignored. AsyncTask.execute queues the runnable on AsyncTask's
        // shared serial executor, so it waits for earlier queued work.
        AsyncTask.execute(new ShowDialogTask(task, activity, index, options));
    }
}
