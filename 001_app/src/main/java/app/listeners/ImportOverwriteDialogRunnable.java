/*
 * Builds and shows the overwrite prompt for one import item whose target is a DocumentFile and
 * Uri. The message names the item's path, and the apply-to-remaining text states how many items
 * follow. Each button passes the import task and position on to another listener, and the
 * overwrite and skip listeners also get the inflated options. The constructor takes the source
 * pair before the existing document, unlike the field order.
 */
package app.listeners;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.util.Pair;

import androidx.documentfile.provider.DocumentFile;

import app.databinding.ImportOptions;
import xyz.calvevia.android.R;

public final class ImportOverwriteDialogRunnable implements Runnable {

    public final DataImporter.ImportTask task;
    public final Activity activity;
    public final DataImporter.ImportItem entry;
    public final int position;
    public final DocumentFile existing;
    public final Uri uri;
    public final Pair sourceFile;

    @Override
    public final void run() {
        Activity activityRef = activity;
        DataImporter.ImportItem importItem = entry;
        int pos = position;
        Pair file = sourceFile;
        DocumentFile target = existing;
        Uri uriRef = uri;

        AlertDialog.Builder builder = new AlertDialog.Builder(activityRef);
        ImportOptions options = ImportOptions.inflate(activityRef.getLayoutInflater());
        options.message.setText(activityRef.getString(R.string.data_importer_overwrite_message, importItem.path));
        // Counts the items after this one: for 10 items at position 3, the count is 10 - 3 - 1 =
        // 6, and the last item shows 0.
        options.applyToRemaining.setText(activityRef.getString(R.string.data_importer_apply_to_remaining, task.items.size() - pos - 1));
        builder.setView(options.root);
        // Overwrite gets the item, the source pair, the target document and the uri. Skip gets
        // only the uri and position, and both receive the options binding. Cancel goes to
        // GenericDialogListener with kind 1 and the task alone.
        builder.setPositiveButton(R.string.data_importer_overwrite, new StartImportListener(task, activityRef, importItem, file, target, uriRef, pos, options))
            .setNegativeButton(R.string.data_importer_skip, new ExternalDocumentDialogListener(task, activityRef, uriRef, pos, options))
            .setNeutralButton(R.string.dialog_cancel, new GenericDialogListener(task, 1))
            .create().show();
    }

    public ImportOverwriteDialogRunnable(DataImporter.ImportTask task, Activity activity, DataImporter.ImportItem entry, int position, Pair sourceFile, DocumentFile existing, Uri uri) {
        this.task = task;
        this.activity = activity;
        this.entry = entry;
        this.position = position;
        this.sourceFile = sourceFile;
        this.existing = existing;
        this.uri = uri;
    }

}
