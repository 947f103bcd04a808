package app.listeners;

import androidx.preference.Preference;

import xyz.calvevia.android.ControllerSettingsFragment;

/**
 * The second port's multitap switch: like the first port's, the value is stored, then the pages
 * are rebuilt with or without the extra pads.
 */
public final class MultitapPort2Listener implements Preference.OnPreferenceChangeListener {
    public final ControllerSettingsFragment.ControllerFragment host;

    public MultitapPort2Listener(ControllerSettingsFragment.ControllerFragment host) {
        this.host = host;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        return new MenuItemListener(host).onPreferenceChange(preference, newValue);
    }
}
