package app.listeners;

import androidx.preference.Preference;

import xyz.calvevia.android.ControllerSettingsFragment;

/**
 * The per-game controller switch. Its value lives in the game's settings file whichever store the
 * page uses. The first switch-on copies the global settings into the game; every change rebuilds
 * the pages through the reset listener.
 */
public final class GameSettingsToggleListener implements Preference.OnPreferenceChangeListener {
    public final ControllerSettingsFragment.ControllerFragment host;

    public GameSettingsToggleListener(ControllerSettingsFragment.ControllerFragment host) {
        this.host = host;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        final ControllerSettingsFragment parent = host.parent;
        final boolean enabled = (Boolean) newValue;
        if (enabled && !parent.gameSettings.getBoolean("Pad/GameSettingsInitialized", false)) {
            // Sets both flags and calls the reset listener itself.
            host.resetToDefaults();
        } else {
            parent.gameSettings.putBoolean("Pad/UseGameSettingsForController", enabled);
            if (parent.resetListener != null)
                parent.resetListener.onReset();
        }
        // Stored above, so the page's own store is left alone.
        return false;
    }
}
