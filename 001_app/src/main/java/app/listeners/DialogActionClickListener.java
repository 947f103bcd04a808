package app.listeners;

import android.view.View;

import androidx.fragment.app.DialogFragment;

/**
 * Kind 0 closes the dialog fragment; it is the only kind in use.
 */
public final class DialogActionClickListener implements View.OnClickListener {
  public final DialogFragment dialog;
  public final int kind;

  public DialogActionClickListener(DialogFragment dialog, int kind) {
    this.dialog = dialog;
    this.kind = kind;
  }

  @Override
  public final void onClick(View v) {
    if (kind == 0) {
      dialog.dismiss();
    }
  }
}
