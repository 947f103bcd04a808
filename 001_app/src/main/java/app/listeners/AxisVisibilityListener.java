/*
 * Handles taps in a multi-choice dialog that shows or hides each on-screen control of a
 * touchscreen controller. The tapped index is matched in turn against the controller's buttons
 * list, its axes list and its single d-pad view. The matching view's visibility is changed, and
 * the checked state is saved through setVisibilityPref under that view's config name, so the view
 * and the stored preference always change together.
 */
package app.listeners;

import android.content.DialogInterface;
import android.view.View;

import xyz.calvevia.android.TouchscreenController;
import xyz.calvevia.android.TouchscreenControllerAxisView;
import xyz.calvevia.android.TouchscreenControllerButtonView;

public final class AxisVisibilityListener implements DialogInterface.OnMultiChoiceClickListener {
    public final TouchscreenController controller;

    public AxisVisibilityListener(TouchscreenController touchscreenController) {
        this.controller = touchscreenController;
    }

    @Override // android.content.DialogInterface.OnMultiChoiceClickListener
    public final void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
        // The dialog's item count must equal buttons plus axes plus one for the d-pad, because the
        // index is resolved against these lists as they stand at tap time.
        TouchscreenController touchscreenController = this.controller;
        // INVISIBLE, not GONE, so a hidden control keeps its layout space.
        int visibility = View.VISIBLE;
        // the list holds the buttons first, then the axes, then the d-pad
        if (which < touchscreenController.buttons.size()) {
            TouchscreenControllerButtonView touchscreenControllerButtonView = touchscreenController.buttons.get(which);
            if (!isChecked) {
                visibility = View.INVISIBLE;
            }
            touchscreenControllerButtonView.setVisibility(visibility);
            touchscreenController.setVisibilityPref(touchscreenControllerButtonView.getConfigName(), isChecked);
            return;
        }
        // Indexes past the buttons are shifted down by the button count. For example, with 4
        // buttons and 2 axes, which 5 picks axes[1] (5 - 4 = 1) and which 6 falls through to the
        // d-pad (6 - 4 = 2, which is not below 2).
        if (which - touchscreenController.buttons.size() < touchscreenController.axes.size()) {
            TouchscreenControllerAxisView touchscreenControllerAxisView = touchscreenController.axes.get(which - touchscreenController.buttons.size());
            if (!isChecked) {
                visibility = View.INVISIBLE;
            }
            touchscreenControllerAxisView.setVisibility(visibility);
            touchscreenController.setVisibilityPref(touchscreenControllerAxisView.getConfigName(), isChecked);
            return;
        }
        View view = touchscreenController.dpad;
        // If there is no d-pad, a tap that lands here changes nothing and saves nothing.
        if (view != null) {
            if (!isChecked) {
                visibility = View.INVISIBLE;
            }
            view.setVisibility(visibility);
            touchscreenController.setVisibilityPref(touchscreenController.dpad.getConfigName(), isChecked);
        }
    }
}
