/*
 * On click, asks the emulation menu fragment to show page 1, passing true as its second argument;
 * the clicked view is not used.
 */
package app.listeners;

import android.view.View;

import xyz.calvevia.android.EmulationActivity;

public final class ActivityToggleListener implements View.OnClickListener {
    public final EmulationActivity.MenuDialogFragment menu;

    @Override
    public final void onClick(View view) {
        menu.showPage(1, true);
    }

    public ActivityToggleListener(EmulationActivity.MenuDialogFragment menu) {
        this.menu = menu;
    }
}
