package app.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.databinding.ImportOptions;

// Runs the handler's task on a background thread when the dialog button is clicked
public final class ExecuteTaskClickListener implements DialogInterface.OnClickListener {
    public final DataImporter.ImportTask handler;
    public final Activity activity;
    public final int requestCode;
    public final ImportOptions callback;

    public ExecuteTaskClickListener(DataImporter.ImportTask handler, Activity activity, int requestCode, ImportOptions callback) {
        this.handler = handler;
        this.activity = activity;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DataImporter.ImportTask handler = this.handler;
        Activity activity = this.activity;
        int requestCode = this.requestCode;
        ImportOptions callback = this.callback;

        // The task runs on AsyncTask's shared serial executor, off the UI thread, so the click
        // returns at once.
        AsyncTask.execute(new ShowDialogTask(handler, activity, requestCode, callback));
    }
}
