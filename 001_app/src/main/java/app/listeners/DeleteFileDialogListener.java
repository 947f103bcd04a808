package app.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.File;
import java.util.Objects;

import app.databinding.ImportOptions;

/**
 * Dialog button that starts importing one file as the given item type, using the captured task,
 * activity, request code and options.
 */
public final class DeleteFileDialogListener implements DialogInterface.OnClickListener {

    public final DataImporter.ImportTask callback;
    public final Activity activity;
    public final DataImporter.ImportItem type;
    public final File file;
    public final int requestCode;
    public final ImportOptions listener;

    public DeleteFileDialogListener(DataImporter.ImportTask mThis, Activity activity, DataImporter.ImportItem type, File file, int requestCode, ImportOptions importFunction) {
        this.callback = mThis;
        this.activity = activity;
        this.type = type;
        this.file = file;
        this.requestCode = requestCode;
        this.listener = importFunction;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DataImporter.ImportTask mThis = this.callback;
        Activity activity = this.activity;
        DataImporter.ImportItem type = this.type;
        File file = this.file;
        int requestCode = this.requestCode;
        ImportOptions importFunction = this.listener;
        Objects.requireNonNull(mThis);
        // The import runs on AsyncTask's shared executor, so file work stays off the UI thread.
        // The button index is ignored.
        AsyncTask.execute(new FileImportTask(mThis, activity, type, file, requestCode, importFunction));
    }
}
