package app.listeners;

import android.app.Activity;

/**
 * Shows on the task's progress dialog which item is being copied. Touches the dialog, so post it
 * to the UI thread.
 */
public final class ImportProgressRunnable implements Runnable {
	public final DataImporter.ImportTask task;
	public final Activity activity;
	public final DataImporter.ImportItem item;
	public final int index;

	public ImportProgressRunnable(DataImporter.ImportTask task, Activity activity, DataImporter.ImportItem item, int index) {
		this.task = task;
		this.activity = activity;
		this.item = item;
		this.index = index;
	}

	@Override
	public final void run() {
		// The dialog is gone once the task was cancelled or finished.
		if (task.progressDialog == null) {
			return;
		}
		task.progressDialog.setMessage(item.path);
		task.progressDialog.setProgress(index);
	}
}
