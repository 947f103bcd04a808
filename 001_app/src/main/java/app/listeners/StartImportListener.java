/*
 * Dialog button handler that starts one file import off the main thread. It holds everything the
 * import needs (task, activity, source item, path and name pair, existing document, uri, index and
 * options) and hands them unchanged to a FileImportRunnable.
 */
package app.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;

import androidx.documentfile.provider.DocumentFile;

import app.databinding.ImportOptions;

public final class StartImportListener implements DialogInterface.OnClickListener {
    public final DataImporter.ImportTask importer;
    public final Activity activity;
    public final DataImporter.ImportItem source;
    public final Pair pathAndName;
    public final DocumentFile existing;
    public final Uri uri;
    public final int index;
    public final ImportOptions options;

    public StartImportListener(DataImporter.ImportTask importer, Activity activity, DataImporter.ImportItem source, Pair pathAndName, DocumentFile existing, Uri uri, int index, ImportOptions options) {
        this.importer = importer;
        this.activity = activity;
        this.source = source;
        this.pathAndName = pathAndName;
        this.existing = existing;
        this.uri = uri;
        this.index = index;
        this.options = options;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // AsyncTask.execute runs the runnable on the shared serial background executor, so the
        // click returns at once and imports queue one behind another.
        AsyncTask.execute(new FileImportRunnable(this.importer, this.activity, this.source, this.pathAndName, this.existing, this.uri, this.index, this.options));
    }
}
