/*
 * Handles the touchscreen and game settings clicks, choosing the behaviour from the action number
 * passed in. Action 0 closes the emulation menu if one owns the settings, then puts the
 * touchscreen controller into edit mode 2. Any other action deletes the game's own settings file,
 * reloads the game settings and the preference screen, and confirms with a toast.
 */
package app.listeners;

import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.io.File;

import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.GameSettingsFragment;
import xyz.calvevia.android.R;

// Preference click listener for the controller and game settings screens
public final class ClearGameSettingsListener implements Preference.OnPreferenceClickListener {
    public final int action;
    public final PreferenceFragmentCompat fragment;

    @Override
    public boolean onPreferenceClick(Preference preference) {
        switch (this.action) {
            case 0: {
                ControllerSettingsFragment.TouchscreenFragment touchscreenFragment = (ControllerSettingsFragment.TouchscreenFragment)this.fragment;
                // A non-null profile listener is assumed to be an ActivityRecreateListener holding
                // a MenuDialogFragment; any other owner fails this cast.
                if (touchscreenFragment.parent.profileListener != null) {
                    ((EmulationActivity.MenuDialogFragment) ((ActivityRecreateListener) touchscreenFragment.parent.profileListener).activity).dismissMenu(false);
                }
                touchscreenFragment.parent.touchscreenController.enterEditMode(2);
                return true;
            }
            default: {
                GameSettingsFragment.GeneralSettingsFragment generalSettingsFragment = (GameSettingsFragment.GeneralSettingsFragment)this.fragment;
                try {
                    // The result of delete is not checked; load() then rereads whatever remains at
                    // that path, and reloadPreferences shows the result.
                    File file = new File(generalSettingsFragment.parent.gameSettings.path);
                    if (file.exists()) {
                        file.delete();
                    }
                    generalSettingsFragment.parent.gameSettings.load();
                    generalSettingsFragment.parent.reloadPreferences();
                    Toast.makeText(generalSettingsFragment.parent.getContext(), R.string.game_properties_settings_cleared, Toast.LENGTH_LONG).show();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        }
    }

    public ClearGameSettingsListener(PreferenceFragmentCompat fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }
}
