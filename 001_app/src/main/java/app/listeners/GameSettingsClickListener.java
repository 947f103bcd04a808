package app.listeners;

import androidx.preference.Preference;

import xyz.calvevia.android.ControllerSettingsFragment;

/**
 * "Copy global settings" on a game's controller page: the global controller settings are copied
 * into the game's settings file.
 */
public final class GameSettingsClickListener implements Preference.OnPreferenceClickListener {
    public final ControllerSettingsFragment.ControllerFragment host;

    public GameSettingsClickListener(ControllerSettingsFragment.ControllerFragment host) {
        this.host = host;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        host.resetToDefaults();
        return true;
    }
}
