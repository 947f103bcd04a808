/*
 * Stateless listener that turns a dialog cancel into a dismiss, so any dialog can share the single
 * INSTANCE.
 */
package app.listeners;

import android.content.DialogInterface;

public final class DismissOnCancelListener implements DialogInterface.OnCancelListener {
  public static final DismissOnCancelListener INSTANCE = new DismissOnCancelListener();

  @Override
  public final void onCancel(DialogInterface dialog) {
    dialog.dismiss();
  }
}
