/*
 * Starts an export of a task's items into the given document tree from the first item. It asks
 * before replacing an existing document and never overwrites without asking.
 */
package app.listeners;

import android.app.Activity;
import android.net.Uri;

public final class ImportRunnable implements Runnable {
	public final Activity activity;
	public final Uri uri;
	public final DataImporter.ImportTask task;

	public ImportRunnable(DataImporter.ImportTask importTask, Activity activity, Uri uri) {
		this.task = importTask;
		this.activity = activity;
		this.uri = uri;
	}

	@Override
	public final void run() {
		task.exportItems(this.activity, this.uri, 0, true, false);
	}
}
