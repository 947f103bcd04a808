/*
 * Runnable that resumes an import at the item after index. As the third argument it passes true
 * when the apply-to-remaining box is unchecked, and it passes false as the fourth.
 */
package app.listeners;

import android.app.Activity;

import java.util.Objects;

import app.databinding.ImportOptions;

public final class ShowDialogTask implements Runnable {
    public final DataImporter.ImportTask importTask;
    public final Activity activity;
    public final int index;
    public final ImportOptions options;

    public ShowDialogTask(DataImporter.ImportTask importTask, Activity activity, int index, ImportOptions importOptions) {
        this.importTask = importTask;
        this.activity = activity;
        this.index = index;
        this.options = importOptions;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Objects.requireNonNull(importTask);
        // For example, index 3 resumes at item 4; a checked box turns the third argument into
        // false.
        importTask.importItems(activity, index + 1, !options.applyToRemaining.isChecked(), false);
    }
}
