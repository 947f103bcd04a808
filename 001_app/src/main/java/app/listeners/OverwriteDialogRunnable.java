/*
 * Builds and shows the overwrite prompt for one import item whose destination is a plain File. Its
 * overwrite, skip and cancel buttons pass the import on to separate listeners. The field named
 * fragment holds the import task.
 */
package app.listeners;

import android.app.Activity;
import android.app.AlertDialog;

import java.io.File;

import app.databinding.ImportOptions;
import xyz.calvevia.android.R;

public final class OverwriteDialogRunnable implements Runnable {

    public final DataImporter.ImportTask fragment;
    public final Activity activity;
    public final DataImporter.ImportItem entry;
    public final File file;
    public final int position;

    @Override
    public final void run() {
        DataImporter.ImportTask task = fragment;
        Activity activityRef = activity;
        DataImporter.ImportItem importItem = entry;
        int pos = position;
        File destinationFile = file;

        AlertDialog.Builder builder = new AlertDialog.Builder(activityRef);
        ImportOptions options = ImportOptions.inflate(activityRef.getLayoutInflater());
        options.message.setText(activityRef.getString(R.string.data_importer_overwrite_message, importItem.path));
        // Counts the items after this one; for example, position 0 of 5 gives 4.
        options.applyToRemaining.setText(activityRef.getString(R.string.data_importer_apply_to_remaining, task.items.size() - pos - 1));
        builder.setView(options.root);
        // Only overwrite receives the item and the destination file. Skip gets the position and
        // options so the import can carry on, and cancel gets only the task.
        builder.setPositiveButton(R.string.data_importer_overwrite, new DeleteFileDialogListener(task, activityRef, importItem, destinationFile, pos, options))
                .setNegativeButton(R.string.data_importer_skip, new ExecuteTaskClickListener(task, activityRef, pos, options))
                .setNeutralButton(R.string.dialog_cancel, new ImportCancelListener(task))
                .create().show();
    }

    public OverwriteDialogRunnable(DataImporter.ImportTask task, Activity activity, DataImporter.ImportItem entry, int position, File destinationFile) {
        this.fragment = task;
        this.activity = activity;
        this.entry = entry;
        this.position = position;
        this.file = destinationFile;
    }

}
