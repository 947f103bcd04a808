/*
 * Keeps a task, an activity, a document Uri, an index and import options until a dialog button is
 * pressed. It then wraps them in an ExportRunnable and runs it through AsyncTask's shared
 * background executor. The button index is not examined.
 */
package app.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.Objects;

import app.databinding.ImportOptions;

public final class ExternalDocumentDialogListener implements DialogInterface.OnClickListener {

    public final DataImporter.ImportTask task;
    public final Activity activity;
    public final Uri uri;
    public final int index;
    public final ImportOptions options;

    public ExternalDocumentDialogListener(DataImporter.ImportTask task, Activity activity, Uri uri, int index, ImportOptions options) {
        this.task = task;
        this.activity = activity;
        this.uri = uri;
        this.index = index;
        this.options = options;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // A missing task fails here on the UI thread, before anything is queued.
        Objects.requireNonNull(task);
        AsyncTask.execute(new ExportRunnable(task, activity, uri, index, options));

    }
}
