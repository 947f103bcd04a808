/*
 * Sets a new title on an AndroidProgressCallback's dialog and refreshes it. It is wrapped in a
 * Runnable so the change can be posted to the UI thread.
 */
package app.listeners;

import xyz.calvevia.android.AndroidProgressCallback;

public final class TitleRunnable implements Runnable {
	public final AndroidProgressCallback callback;
	public final String title;

	public TitleRunnable(AndroidProgressCallback androidProgressCallback, String title) {
		this.callback = androidProgressCallback;
		this.title = title;
	}

	@Override
	public final void run() {
		AndroidProgressCallback androidProgressCallback = this.callback;
		androidProgressCallback.progressDialog.setTitle(this.title);
		androidProgressCallback.refresh();
	}
}
