/*
 * Sets the progress value on an AndroidProgressCallback's dialog and refreshes it. It is a
 * Runnable so it can be posted to the UI thread, where dialogs must be updated.
 */
package app.listeners;

import xyz.calvevia.android.AndroidProgressCallback;

public final class ProgressRunnable implements Runnable {
	public final AndroidProgressCallback callback;
	public final int progress;

	public ProgressRunnable(AndroidProgressCallback androidProgressCallback, int progress) {
		this.callback = androidProgressCallback;
		this.progress = progress;
	}

	@Override
	public final void run() {
		AndroidProgressCallback androidProgressCallback = this.callback;
		androidProgressCallback.progressDialog.setProgress(this.progress);
		androidProgressCallback.refresh();
	}
}
