/*
 * Sends each touch on the view to the touchscreen controller, choosing handleTouch only when
 * editMode equals 1 and handleEditDrag otherwise; the handler's result tells Android whether the
 * touch was consumed.
 */
package app.listeners;

import android.view.MotionEvent;
import android.view.View;

import xyz.calvevia.android.TouchscreenController;

public final class ControllerTouchListener implements View.OnTouchListener {
    public final TouchscreenController controller;

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        final TouchscreenController touchscreenController = this.controller;
        return touchscreenController.editMode != 1 ? touchscreenController.handleEditDrag(motionEvent) : touchscreenController.handleTouch(motionEvent);
    }

    public ControllerTouchListener(TouchscreenController controller) {
        this.controller = controller;
    }
}
