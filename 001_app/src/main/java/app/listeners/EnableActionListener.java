/*
 * On click, dismisses the emulation menu fragment by calling dismissMenu with true; the clicked
 * view is not used.
 */
package app.listeners;

import android.view.View;

import xyz.calvevia.android.EmulationActivity;

public final class EnableActionListener implements View.OnClickListener {
    public final EmulationActivity.MenuDialogFragment menu;

    @Override
    public final void onClick(View view) {
        menu.dismissMenu(true);
    }

    public EnableActionListener(EmulationActivity.MenuDialogFragment menu) {
        this.menu = menu;
    }
}
