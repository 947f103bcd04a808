/*
 * View click handler that opens a list dialog of touchscreen layout actions taken from a
 * string-array resource. The chosen item goes to a generic listener built with the controller and
 * mode 2.
 */
package app.listeners;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import xyz.calvevia.android.R;
import xyz.calvevia.android.TouchscreenController;

public final class TouchscreenLayoutMenuListener implements View.OnClickListener {
    public final TouchscreenController controller;

    public TouchscreenLayoutMenuListener(TouchscreenController touchscreenController) {
        this.controller = touchscreenController;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // A new dialog is built on every click, using the controller view's context.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.controller.getContext());
        GenericDialogListener genericDialogListener = new GenericDialogListener(this.controller, 2);
        builder.setItems(R.array.touchscreen_layout_menu, genericDialogListener);
        builder.create().show();
    }
}
