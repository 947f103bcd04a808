package app.listeners;

import xyz.calvevia.android.ControllerSettingsActivity;
import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.EmulationActivity;

// Controller settings callback that recreates the controller settings activity
public final class ActivityRecreateListener implements ControllerSettingsFragment.ResetListener, ControllerSettingsFragment.ProfileListener {
    /**
     * Held as Object because other listeners cast it to EmulationActivity.MenuFragment, while
     * onReset requires a ControllerSettingsActivity.
     */
    public final Object activity;

    public ActivityRecreateListener(Object activity) {
        this.activity = activity;
    }

    @Override
    public void onReset() {
        ((ControllerSettingsActivity)this.activity).recreate();
    }

    @Override
    public void onProfileLoaded() {
        // In the emulation menu this holds the menu, whose settings page is built again.
        if (this.activity instanceof ControllerSettingsActivity)
            ((ControllerSettingsActivity)this.activity).recreate();
        else
            ((EmulationActivity.MenuDialogFragment)this.activity).showSettingsPage();
    }
}
