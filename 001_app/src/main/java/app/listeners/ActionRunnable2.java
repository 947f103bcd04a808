package app.listeners;

import android.app.Activity;
import android.os.Vibrator;

import xyz.calvevia.android.NativeLibrary;

/**
 * Type 0 hands the activity to the handler. Any other type passes both objects to
 * NativeLibrary.vibrate, so both must then be Vibrator instances or the cast throws.
 */
public final class ActionRunnable2 implements Runnable {
    public final int type;
    public final Object action;
    public final Object runnable;

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                ((DataImporter.ImportTask) this.action).importItems((Activity) this.runnable, 0, true, false);
                return;
            default:
                NativeLibrary.vibrate((Vibrator) this.action, (Vibrator) this.runnable);
                return;
        }
    }

    public ActionRunnable2(Object obj, Object obj2, int type) {
        this.type = type;
        this.action = obj;
        this.runnable = obj2;
    }
}
