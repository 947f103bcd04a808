/*
 * Stores the binding picked from a list dialog, saves it and closes the binding dialog.
 */
package app.listeners;

import android.content.DialogInterface;

import xyz.calvevia.android.R;

public final class ControllerBindingClickListener implements DialogInterface.OnClickListener {

    public final ControllerBindingDialog dialog;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ControllerBindingDialog controllerBindingDialog = this.dialog;
        // which is the tapped item's index into controller_other_binding_values, so that array
        // must list its values in the same order as the items shown. The binding is assigned
        // before saveBinding is called.
        controllerBindingDialog.binding = controllerBindingDialog.getContext().getResources().getStringArray(R.array.controller_other_binding_values)[which];
        controllerBindingDialog.saveBinding();
        controllerBindingDialog.dismiss();
    }

    public ControllerBindingClickListener(ControllerBindingDialog controllerBindingDialog) {
        this.dialog = controllerBindingDialog;
    }

}
