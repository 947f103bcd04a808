/*
 * Runs the native VM for one game on a dedicated thread with a larger stack and a raised priority.
 * When runVMThread returns and running is still true, it posts a task that finishes the activity.
 * It also wakes any thread waiting on the activity's monitor. The running flag is checked while
 * holding this thread's own lock.
 */
package app.listeners;

import android.os.Process;
import android.util.Log;

import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.NativeLibrary;

public final class EmulationThread extends Thread {

  public static final int defaultPriority = Process.THREAD_PRIORITY_DEFAULT;

  public EmulationActivity activity;
  public String gamePath;
  public String bootFile;
  public boolean running = true;

  public EmulationThread(EmulationActivity activity, String gamePath, String bootFile) {
    // The stack size is 3 * 1024 * 1024 = 3,145,728 bytes. With a null group and a null runnable,
    // the overridden run() below is the thread's body.
    super(null, null, "EmulationThread", 3 * (1024 * 1024));
    this.activity = activity;
    this.gamePath = gamePath;
    this.bootFile = bootFile;
  }

  @Override
  public final void run() {
    try {
      // If raising the priority fails, the failure is only logged and emulation still starts.
      Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
    } catch (Exception ex) {
      Log.i("EmulationThread", "Failed to set priority for emulation thread: " + ex.getMessage());
    }

    NativeLibrary.runVMThread(activity, gamePath, bootFile);

    Log.i("EmulationThread", "Emulation thread exiting.");

    synchronized (this) {
      if (running) {
        // notify() may only be called while holding the activity's monitor, which is why this
        // block is nested.
        synchronized (activity) {
          // Mode 0 finishes the activity on the UI thread
          activity.runOnUiThread(new ExitOrVibrateTask(activity, 0));
          activity.notify();
        }
      }
    }
  }
}
