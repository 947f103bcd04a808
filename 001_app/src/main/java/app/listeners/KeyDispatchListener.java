/*
 * Sends a dialog's key events to the binding dialog's onKeyDown or onKeyUp, depending on the
 * action, and returns their handled result. Any other action returns false, so the dialog's
 * default key handling still applies.
 */
package app.listeners;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class KeyDispatchListener implements DialogInterface.OnKeyListener {

  public final ControllerBindingDialog owner;

  public KeyDispatchListener(ControllerBindingDialog owner) {
    this.owner = owner;
  }

  @Override
  public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent e) {
    if (e.getAction() == KeyEvent.ACTION_DOWN) {
      return owner.onKeyDown(keyCode, e);
    } else if (e.getAction() == KeyEvent.ACTION_UP) {
      return owner.onKeyUp(keyCode, e);
    } else {
      return false;
    }
  }
}
