package app.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;

import androidx.documentfile.provider.DocumentFile;

import app.databinding.ImportOptions;

/**
 * Holds every import argument until the user confirms, so the import can start from this click.
 */
public final class StartImportListener implements DialogInterface.OnClickListener {
    public final DataImporter.ImportTask importer;
    public final Activity activity;
    public final DataImporter.ImportItem callback;
    public final Pair resolver;
    public final DocumentFile reader;
    public final Uri uri;
    public final int flags;
    public final ImportOptions progress;

    public StartImportListener(DataImporter.ImportTask importer, Activity activity, DataImporter.ImportItem callback, Pair resolver, DocumentFile reader, Uri uri, int flags, ImportOptions progress) {
        this.importer = importer;
        this.activity = activity;
        this.callback = callback;
        this.resolver = resolver;
        this.reader = reader;
        this.uri = uri;
        this.flags = flags;
        this.progress = progress;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The import runs on AsyncTask's shared background executor, which keeps it off the UI
        // thread that delivers this click.
        AsyncTask.execute(new FileImportRunnable(this.importer, this.activity, this.callback, this.resolver, this.reader, this.uri, this.flags, this.progress));
    }
}
