/*
 * Handles clicks on the touchscreen and game settings screens, choosing the behaviour from the
 * action number passed in. Action 0 closes the emulation menu if one owns the settings, then puts
 * the touchscreen controller into edit mode 3. Any other action copies the global values for the
 * system, graphics and advanced pages into the game's settings, reloads the screen and confirms
 * with a toast.
 */
package app.listeners;

import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.GameSettingsFragment;
import xyz.calvevia.android.R;

// Preference click listener for the controller and game settings screens
public final class SettingsPreferenceClickListener implements Preference.OnPreferenceClickListener {
    public final int action;
    public final PreferenceFragmentCompat fragment;

    @Override
    public boolean onPreferenceClick(Preference preference) {
        switch (this.action) {
            case 0: {
                ControllerSettingsFragment.TouchscreenFragment touchscreenFragment = (ControllerSettingsFragment.TouchscreenFragment)this.fragment;
                // When a profile listener is attached, its owner must be an
                // EmulationActivity.MenuDialogFragment, and that menu is dismissed first.
                if (touchscreenFragment.parent.profileListener != null) {
                    ((EmulationActivity.MenuDialogFragment) ((ActivityRecreateListener) touchscreenFragment.parent.profileListener).activity).dismissMenu(false);
                }
                touchscreenFragment.parent.touchscreenController.enterEditMode(3);
                return true;
            }
            default: {
                GameSettingsFragment.GeneralSettingsFragment generalSettingsFragment = (GameSettingsFragment.GeneralSettingsFragment)this.fragment;
                // The default shared preferences act as the source of the global settings that are
                // copied for this game.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(generalSettingsFragment.parent.getContext());
                // The three XML pages are copied in turn, and the preferences are reloaded only
                // after all of them so the screen shows the copied values.
                generalSettingsFragment.parent.copyPreferencesFromXml(prefs, R.xml.system_game_settings_preferences);
                generalSettingsFragment.parent.copyPreferencesFromXml(prefs, R.xml.graphics_game_settings_preferences);
                generalSettingsFragment.parent.copyPreferencesFromXml(prefs, R.xml.advanced_game_settings_preferences);
                generalSettingsFragment.parent.reloadPreferences();
                Toast.makeText(generalSettingsFragment.parent.getContext(), R.string.game_properties_settings_copied, Toast.LENGTH_LONG).show();
                return true;
            }
        }
    }

    public SettingsPreferenceClickListener(PreferenceFragmentCompat fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }
}
