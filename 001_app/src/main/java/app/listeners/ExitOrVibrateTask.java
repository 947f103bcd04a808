/*
 * Runnable with two modes, chosen by id. Id 0 finishes the emulation activity on whatever thread
 * runs the task, which is the UI thread when EmulationThread posts it. Any other id casts the
 * context to a Vibrator and passes it to NativeLibrary.vibrate.
 */
package app.listeners;

import android.os.Vibrator;

import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.NativeLibrary;

public final class ExitOrVibrateTask implements Runnable {

  public final int id;
  public final Object context;

  public ExitOrVibrateTask(Object context, int id) {
    this.id = id;
    this.context = context;
  }

  @Override
  public final void run() {
    switch (id) {
      case 0:
        EmulationActivity activity = (EmulationActivity) context;
        activity.finish();

        break;
      default:
        NativeLibrary.vibrate((Vibrator) context);
        break;
    }
  }
}
