/*
 * Runnable whose integer type, fixed at construction, picks one of two actions in run. The fields
 * first and second are untyped and are only cast inside run, so a wrong pairing for the type fails
 * when run executes.
 */
package app.listeners;

import android.app.Activity;
import android.os.Vibrator;

import xyz.calvevia.android.NativeLibrary;

public final class ActionRunnable2 implements Runnable {
    public final int type;
    public final Object first;
    public final Object second;

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                ((DataImporter.ImportTask) this.first).importItems((Activity) this.second, 0, true, false);
                return;
            default:
                NativeLibrary.vibrate((Vibrator) this.first, (Vibrator) this.second);
                return;
        }
    }

    public ActionRunnable2(Object first, Object second, int type) {
        this.type = type;
        this.first = first;
        this.second = second;
    }
}
