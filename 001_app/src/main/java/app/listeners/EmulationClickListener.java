/*
 * View click handler that opens the settings page of the emulation menu fragment it was built
 * with, holding that fragment reference for as long as the listener lives.
 */
package app.listeners;

import android.view.View;

import xyz.calvevia.android.EmulationActivity;

public final class EmulationClickListener implements View.OnClickListener {
    public final EmulationActivity.MenuDialogFragment emulationFragment;

    public EmulationClickListener(EmulationActivity.MenuDialogFragment menuDialogFragment) {
        this.emulationFragment = menuDialogFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.emulationFragment.showSettingsPage();
    }
}
