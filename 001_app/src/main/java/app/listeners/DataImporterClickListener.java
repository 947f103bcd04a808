/*
 * Dialog button handler shared by two dialogs; mode picks the behaviour, and the three untyped
 * fields are cast to whatever that mode needs. Mode 0 builds an import task from folder lists and
 * selection flags. It then makes sure each target directory exists under the native data
 * directory, shows progress and runs the import on a background thread. Any other mode hands a
 * memory-card name and URI to the memory-card settings fragment.
 */
package app.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.R;
import xyz.calvevia.android.SettingsCollectionFragment;

public final class DataImporterClickListener implements DialogInterface.OnClickListener {

    /**
     * 0 selects the data import; every other value selects the memory-card import.
     */
    public final int mode;

    /**
     * Mode 0 holds the array of folder lists, and any other mode holds the memory-card settings
     * fragment. second and third are likewise either the boolean selection array and the Activity,
     * or the card name and the Uri.
     */
    public final Object first;

    public final Object second;
    public final Object third;

    public DataImporterClickListener(Object first, Object second, Object third, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                List[] folderLists = (List[]) this.first;
                boolean[] selected = (boolean[]) this.second;
                Activity activity = (Activity) this.third;
                DataImporter.ImportTask importTask = new DataImporter.ImportTask(folderLists, selected);
                if (!importTask.items.isEmpty()) {
                    String dataDirectory = NativeLibrary.getDataDirectory();
                    Iterator it = importTask.directories.iterator();
                    // Stays 1 while every directory exists or was made, and drops to 0 on the
                    // first failure, which ends the loop. File.mkdir creates only the last path
                    // element, so a directory whose parent is absent fails here. Directories made
                    // before a failure stay on disk.
                    int created = 1;
                    // create every missing target directory before importing
                    while (true) {
                        if (it.hasNext()) {
                            File directory = new File(dataDirectory + "/" + ((String) it.next()));
                            if (!directory.exists() && !directory.mkdir()) {
                                created = 0;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    if (created == 0) {
                        Toast.makeText(activity, R.string.data_importer_failed_directories, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Progress is shown on the calling thread before the work moves to AsyncTask's
                    // shared executor.
                    importTask.showProgress(activity);
                    AsyncTask.execute(new ActionRunnable2(importTask, activity, 0));
                    return;
                }
                // Reached when the selection yields no items, so no directory is touched.
                Toast.makeText(activity, R.string.data_importer_no_files_selected, Toast.LENGTH_LONG).show();
                return;
            default:
                SettingsCollectionFragment.MemoryCardSettingsFragment memoryCardSettingsFragment = (SettingsCollectionFragment.MemoryCardSettingsFragment) this.first;
                String cardName = (String) this.second;
                Uri uri = (Uri) this.third;
                memoryCardSettingsFragment.importMemoryCard(cardName, uri);
                return;
        }
    }
}
