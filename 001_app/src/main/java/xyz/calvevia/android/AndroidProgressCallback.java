package xyz.calvevia.android;

import android.app.Activity;
import android.app.ProgressDialog;

import app.listeners.ConfirmDialogTask;
import app.listeners.ErrorDialogTask;
import app.listeners.InfoDialogTask;
import app.listeners.ProgressRunnable;
import app.listeners.TitleRunnable;

/**
 * Shows a long task's progress in a dialog on the given activity. The task may run on any thread:
 * each change is posted to the UI thread. Whoever ends the task dismisses the dialog.
 */
public class AndroidProgressCallback {
    /** Lock of a question the task waits on: dismissed is set by yes, active cleared by no. */
    public static final class ProgressWaitLock {
        public boolean dismissed;
        public boolean active = true;
    }

    public final Activity activity;
    public final ProgressDialog progressDialog;
    private volatile int progressRange = 100;

    public AndroidProgressCallback(Activity activity) {
        this.activity = activity;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public void setTitle(String title) {
        activity.runOnUiThread(new TitleRunnable(this, title));
    }

    public void setProgressRange(int range) {
        progressRange = range;
    }

    public void setProgressValue(int value) {
        activity.runOnUiThread(new ProgressRunnable(this, value));
    }

    /** Applies the range; runs on the UI thread after each posted change. */
    public void refresh() {
        if (progressDialog.getMax() != progressRange)
            progressDialog.setMax(progressRange);
    }

    public void dismiss() {
        progressDialog.dismiss();
    }

    /**
     * Shows an error and waits until it is closed. Like the information and the question, it is
     * called off the UI thread, which shows the dialog.
     */
    public void modalError(String message) {
        Object lock = new Object();
        waitFor(lock, new ErrorDialogTask(this, message, lock));
    }

    public void modalInformation(String message) {
        Object lock = new Object();
        waitFor(lock, new InfoDialogTask(this, message, lock));
    }

    /** Asks yes or no: true for yes; no, cancel or any other close gives false. */
    public boolean modalConfirmation(String message) {
        ProgressWaitLock lock = new ProgressWaitLock();
        waitFor(lock, new ConfirmDialogTask(this, message, lock));
        return lock.dismissed;
    }

    /** Posts the dialog while holding its lock, so its dismiss can only notify once this waits. */
    private void waitFor(Object lock, Runnable dialog) {
        synchronized (lock) {
            activity.runOnUiThread(dialog);
            try {
                lock.wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
