/*
 * Holds everything needed for one file import until the dialog button is pressed. At that moment
 * it builds a FileImportTask from all six captured values and hands it to AsyncTask's shared
 * background executor. The button index is ignored, so any button wired to this listener starts
 * the same work.
 */
package app.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.File;
import java.util.Objects;

import app.databinding.ImportOptions;

/**
 * Dialog button that starts importing one file as the given item, using the captured task,
 * activity, item index and options.
 */
public final class DeleteFileDialogListener implements DialogInterface.OnClickListener {

    public final DataImporter.ImportTask task;
    public final Activity activity;
    public final DataImporter.ImportItem item;
    public final File file;
    public final int index;
    public final ImportOptions options;

    public DeleteFileDialogListener(DataImporter.ImportTask task, Activity activity, DataImporter.ImportItem item, File file, int index, ImportOptions options) {
        this.task = task;
        this.activity = activity;
        this.item = item;
        this.file = file;
        this.index = index;
        this.options = options;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DataImporter.ImportTask task = this.task;
        // A missing task fails immediately on the UI thread, before any background work is queued.
        Objects.requireNonNull(task);
        AsyncTask.execute(new FileImportTask(task, activity, item, file, index, options));
    }
}
