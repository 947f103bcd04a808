/*
 * Forwards a view click to one of two targets chosen by kind: kind 0 treats target as the
 * MainActivity and opens its disc picker, and any other kind treats it as a RectPreference dialog
 * and dismisses it.
 */
package app.listeners;

import android.view.View;

import xyz.calvevia.android.MainActivity;
import xyz.calvevia.android.RectPreference;

public final class ActionClickListener implements View.OnClickListener {
    public final Object target;
    public final int kind;

    @Override
    public final void onClick(final View view) {
        switch (kind) {
            case 0: {
                ((MainActivity) target).openDiscPicker();
                break;
            }
            // The cast throws ClassCastException if target does not match the kind the listener
            // was built with.
            default: {
                ((RectPreference.RectPreferenceDialog) target).dismiss();
            }
        }
    }

    public ActionClickListener(final Object target, final int kind) {
        this.kind = kind;
        this.target = target;
    }
}
