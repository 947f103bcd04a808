package app.listeners;

import android.app.Activity;
import android.widget.Toast;

/**
 * Tells the user that a file could not be exported and closes the progress dialog. Post it to the
 * UI thread.
 */
public final class ExportFailedRunnable implements Runnable {
	public final DataImporter.ImportTask task;
	public final Activity activity;
	public final String name;

	public ExportFailedRunnable(DataImporter.ImportTask task, Activity activity, String name) {
		this.task = task;
		this.activity = activity;
		this.name = name;
	}

	@Override
	public final void run() {
		Toast.makeText(activity, String.format("Failed to export '%s'. Export cancelled.", name), Toast.LENGTH_LONG).show();
		task.dismissProgress();
	}
}
