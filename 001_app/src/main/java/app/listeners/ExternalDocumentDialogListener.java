package app.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.Objects;

import app.databinding.ImportOptions;

/**
 * Dialog button that starts the import of a chosen document with the captured task, activity, uri,
 * request code and options.
 */
public final class ExternalDocumentDialogListener implements DialogInterface.OnClickListener {

    public final DataImporter.ImportTask callback;
    public final Activity activity;
    public final Uri uri;
    public final int requestCode;
    public final ImportOptions listener;

    public ExternalDocumentDialogListener(DataImporter.ImportTask mThis, Activity activity, Uri uri, int requestCode, ImportOptions importFunction) {
        this.callback = mThis;
        this.activity = activity;
        this.uri = uri;
        this.requestCode = requestCode;
        this.listener = importFunction;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        DataImporter.ImportTask mThis = this.callback;
        Activity activity = this.activity;
        Uri uri = this.uri;
        int requestCode = this.requestCode;
        ImportOptions importFunction = this.listener;
        Objects.requireNonNull(mThis);
        // The work runs on AsyncTask's shared executor, off the UI thread. The button index is
        // ignored.
        AsyncTask.execute(new ExportRunnable(mThis, activity, uri, requestCode, importFunction));

    }
}
