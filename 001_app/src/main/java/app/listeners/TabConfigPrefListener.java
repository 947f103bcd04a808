/*
 * One object serving three roles, each callback casting the held fragment to the type that role
 * needs. An instance must therefore be built with the fragment matching the role it is registered
 * for, or the cast throws ClassCastException. As a reset listener it reloads the emulation
 * activity's settings and shows the menu's settings page again. As a preference click handler it
 * clears the per-game disc path and refreshes that preference. As a tab strategy it titles the
 * controller-settings tabs.
 */
package app.listeners;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.Objects;

import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.GameSettingsFragment;
import xyz.calvevia.android.R;

public final class TabConfigPrefListener implements TabLayoutMediator.TabConfigurationStrategy, ControllerSettingsFragment.ResetListener, Preference.OnPreferenceClickListener {

    public final Fragment fragment;

    public TabConfigPrefListener(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override // xyz.calvevia.android.ControllerSettingsFragment.ResetListener
    public final void onReset() {
        EmulationActivity.MenuDialogFragment menuDialogFragment = (EmulationActivity.MenuDialogFragment) this.fragment;
        EmulationActivity.reloadAfterSettingsChange(menuDialogFragment.activity);
        menuDialogFragment.showSettingsPage();
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        GameSettingsFragment.SummaryFragment summaryFragment = (GameSettingsFragment.SummaryFragment) this.fragment;
        summaryFragment.parent.gameSettings.remove("EmuCore/DiscPath");
        summaryFragment.updateDiscPathPreference();
        // Returning true tells the preference framework the click was handled.
        return true;
    }

    @Override // com.google.android.material.tabs.TabLayoutMediator.TabConfigurationStrategy
    public final void onConfigureTab(TabLayout.Tab tab, int position) {
        ControllerSettingsFragment controllerSettingsFragment = (ControllerSettingsFragment) this.fragment;
        Objects.requireNonNull(controllerSettingsFragment);
        if (position == 0) {
            tab.setText(R.string.controller_settings_tab_settings);
            return;
        }
        if (position == 1) {
            tab.setText(R.string.controller_settings_tab_touchscreen);
            return;
        }
        // controller ports come next, then two USB ports, then hotkeys
        int index = position - 2;
        int portCount = controllerSettingsFragment.portCount;
        // For example, with portCount 2: positions 2 and 3 get tabTitles[0] and tabTitles[1],
        // positions 4 and 5 become USB port 1 and 2, and every position from 6 onward is titled
        // hotkeys.
        if (index < portCount) {
            tab.setText(controllerSettingsFragment.tabTitles[index]);
        } else if (index < portCount + 2) {
            tab.setText(controllerSettingsFragment.getString(R.string.controller_settings_usb_port, Integer.valueOf((index - portCount) + 1)));
        } else {
            tab.setText(R.string.controller_settings_tab_hotkeys);
        }
    }
}
