/*
 * Closes the emulation menu when its view is clicked by calling dismissMenu(true), the same action
 * as EnableActionListener.
 */
package app.listeners;

import android.view.View;

import xyz.calvevia.android.EmulationActivity;

public final class EnableClickListener implements View.OnClickListener {
    public final EmulationActivity.MenuDialogFragment menu;

    public EnableClickListener(EmulationActivity.MenuDialogFragment menu) {
        this.menu = menu;
    }

    @Override
    public final void onClick(View view) {
        menu.dismissMenu(true);
    }
}
