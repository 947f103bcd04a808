/*
 * Preference click handler that opens the parent controller settings fragment's profile dialog
 * with false, whereas ConfirmDialogClickListener passes true. Returning true marks the click as
 * handled.
 */
package app.listeners;

import androidx.preference.Preference;

import xyz.calvevia.android.ControllerSettingsFragment;

public final class HostPreferenceClickListener implements Preference.OnPreferenceClickListener {

    public final ControllerSettingsFragment.ControllerFragment host;

    @Override
    public final boolean onPreferenceClick(Preference p) {
        host.parent.showProfileDialog(false);
        return true;
    }

    public HostPreferenceClickListener(ControllerSettingsFragment.ControllerFragment controllerFragment) {
        this.host = controllerFragment;
    }

}
