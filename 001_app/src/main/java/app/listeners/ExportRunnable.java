package app.listeners;

import android.app.Activity;
import android.net.Uri;

import app.databinding.ImportOptions;

/**
 * Skips the export item at index and goes on with the next one. Runs off the UI thread.
 */
public final class ExportRunnable implements Runnable {
	public final DataImporter.ImportTask task;
	public final Activity activity;
	public final Uri uri;
	public final int index;
	public final ImportOptions options;

	public ExportRunnable(DataImporter.ImportTask task, Activity activity, Uri uri, int index, ImportOptions options) {
		this.task = task;
		this.activity = activity;
		this.uri = uri;
		this.index = index;
		this.options = options;
	}

	@Override
	public final void run() {
		// A ticked box answers the same for the rest, so it stops asking; skipping never
		// overwrites.
		task.exportItems(activity, uri, index + 1, !options.applyToRemaining.isChecked(), false);
	}
}
