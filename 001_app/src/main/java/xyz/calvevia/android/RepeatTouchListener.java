/*
 * Turns a touch on a view into press, repeat and release callbacks for hold-to-repeat controls. On
 * down, it marks the view pressed, calls onPress and schedules the repeat runnable after
 * initialDelay. The runnable reschedules itself every repeatInterval before calling onRepeat,
 * until an up or cancel removes it and calls onRelease. All scheduling goes through one Handler
 * tied to the thread that constructs the listener.
 */
package xyz.calvevia.android;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public final class RepeatTouchListener implements View.OnTouchListener {
  public final PressListener pressListener;
  public final RepeatListener repeatListener;
  public final ReleaseListener releaseListener;
  public Handler handler = new Handler();

  public final int repeatInterval = 100; // 100 milliseconds
  public int initialDelay = 1000; // 1 second

  public View pressedView;
  /**
   * With the default values, holding for 1.35 seconds fires onRepeat at 1.0, 1.1, 1.2 and 1.3
   * seconds, which is four calls.
   */
  public Runnable repeatRunnable = new Runnable() {
    @Override
    public void run() {
      handler.postDelayed(this, repeatInterval);
      repeatListener.onRepeat();
    }
  };

  public interface PressListener {
    void onPress();
  }

  public interface RepeatListener {
    void onRepeat();
  }

  public interface ReleaseListener {
    void onRelease();
  }

  public RepeatTouchListener(PressListener pressListener, RepeatListener repeatListener, ReleaseListener releaseListener) {
    this.pressListener = pressListener;
    this.repeatListener = repeatListener;
    this.releaseListener = releaseListener;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // Any pending runnable is cleared first, so a second down never starts a second repeat
        // chain.
        handler.removeCallbacks(repeatRunnable);
        handler.postDelayed(repeatRunnable, initialDelay);
        this.pressedView = v;
        this.pressedView.setPressed(true);
        this.pressListener.onPress();
        // Returning true on down is what makes the view deliver the later up or cancel events to
        // this listener.
        return true;

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        // An up or cancel without a prior down does nothing, but the event is still consumed.
        if (this.pressedView != null) {
          handler.removeCallbacks(repeatRunnable);
          this.pressedView.setPressed(false);
          releaseListener.onRelease();
          this.pressedView = null;
        }
        return true;
    }

    // Move and any other action are not handled.
    return false;
  }
}
