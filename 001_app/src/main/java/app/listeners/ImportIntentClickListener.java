/*
 * Dialog button handler that imports selected data into a document tree whose URI comes from the
 * held intent. It builds an import task from the folder lists and flags, resolves each target
 * directory inside that tree and creates any that are absent. It then shows progress and runs the
 * import off the calling thread. An empty selection or any directory failure only shows a toast.
 */
package app.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.util.Iterator;
import java.util.List;

import xyz.calvevia.android.R;

public final class ImportIntentClickListener implements DialogInterface.OnClickListener {
    public final List[] folderLists;
    public final boolean[] flags;
    public final Activity activity;
    public final Intent intent;

    public ImportIntentClickListener(List[] folderLists, boolean[] flags, Activity activity, Intent intent) {
        this.folderLists = folderLists;
        this.flags = flags;
        this.activity = activity;
        this.intent = intent;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Ends true only if every directory was resolved and exists, and false at the first
        // failure.
        boolean created;
        Activity activity = this.activity;
        DataImporter.ImportTask importTask = new DataImporter.ImportTask(folderLists, flags);
        Uri data = intent.getData();
        if (importTask.items.isEmpty()) {
            Toast.makeText(activity, R.string.data_importer_no_files_selected, Toast.LENGTH_LONG).show();
            return;
        }
        // every target directory must exist or be created below the chosen tree
        Iterator it = importTask.directories.iterator();
        while (true) {
            if (!it.hasNext()) {
                created = true;
                break;
            }
            String directory = (String) it.next();
            created = false;
            try {
                // A null result counts as a failure, and so does any exception from resolving or
                // creating; either one stops the loop.
                Pair<DocumentFile, String> resolveDocument = importTask.resolveDocument(activity, data, directory);
                if (resolveDocument != null) {
                    DocumentFile importTarget = resolveDocument.first;
                    String childName = resolveDocument.second;
                    // findFile searches the parent's children by name, so an existing directory is
                    // reused and only an absent one is created.
                    if (importTarget.findFile(childName) == null) {
                        if (resolveDocument.first.createDirectory(resolveDocument.second) == null) {
                            // Thrown so that the catch below turns it into a failure, like any
                            // other error here.
                            throw new RuntimeException("Failed to create " + directory);
                        }
                    }
                    created = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                created = false;
            }
            if (!created) {
                break;
            }
        }
        if (!created) {
            Toast.makeText(activity, R.string.data_importer_failed_directories, Toast.LENGTH_LONG).show();
            return;
        }
        importTask.showProgress(activity);
        // The same URI used to resolve the directories is handed to the background runnable along
        // with the task.
        AsyncTask.execute(new ImportRunnable(importTask, activity, data));
    }
}
