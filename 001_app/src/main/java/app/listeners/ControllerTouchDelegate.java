/*
 * Routes touches on the controller view: when editMode is 1 the event goes to handleTouch, for
 * every other value to handleEditDrag, and the handler's boolean decides whether the event counts
 * as consumed.
 */
package app.listeners;

import android.view.MotionEvent;
import android.view.View;

import xyz.calvevia.android.TouchscreenController;

public final class ControllerTouchDelegate implements View.OnTouchListener {
    public final TouchscreenController controller;

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        final TouchscreenController touchscreenController = this.controller;
        return touchscreenController.editMode != 1 ? touchscreenController.handleEditDrag(motionEvent) : touchscreenController.handleTouch(motionEvent);
    }

    public ControllerTouchDelegate(TouchscreenController controller) {
        this.controller = controller;
    }
}
