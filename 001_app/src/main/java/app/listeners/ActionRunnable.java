/*
 * Runs one of two deferred UI actions on its stored target, chosen by kind: kind 0 closes an
 * import task's progress display, and any other kind stops a game grid's refresh spinner.
 */
package app.listeners;

import xyz.calvevia.android.GameGridFragment;

public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ActionRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // The target is cast to the type its kind implies, so a mismatched pair throws
        // ClassCastException when run.
        switch (this.kind) {
            case 0:
                ((DataImporter.ImportTask) this.target).dismissProgress();
                break;
            default:
                ((GameGridFragment) this.target).swipeRefresh.setRefreshing(false);
                break;
        }
    }
}
