/*
 * Preference click handler whose type picks both the action and the fragment cast. Type 0 treats
 * the target as a UsbDeviceFragment and shows a confirmation whose yes button goes to a
 * ClickDispatchListener with code 0. Any other type treats the target as a GeneralSettingsFragment
 * and calls copyPreference on its parent for every hotkey binding key. Both branches return true,
 * which marks the click as handled.
 */
package app.listeners;

import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceFragmentCompat;

import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.GameSettingsFragment;
import xyz.calvevia.android.HotkeyInfo;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.R;

public final class PreferenceClickHandler implements Preference.OnPreferenceClickListener {
    public final int type;
    public final PreferenceFragmentCompat target;

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        switch (this.type) {
            case 0: {
                // If the target is not this fragment type, the cast throws ClassCastException
                // here.
                Fragment fragment = (ControllerSettingsFragment.UsbDeviceFragment) this.target;
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
                builder.setMessage(R.string.controller_settings_clear_controller_bindings_confirm);
                builder.setPositiveButton(R.string.main_activity_yes, new ClickDispatchListener(fragment, 0));
                // The no button only dismisses the dialog, because
                // ClearOrDismissClickListener.CLEAR does nothing else.
                builder.setNegativeButton(R.string.main_activity_no, ClearOrDismissClickListener.CLEAR);
                builder.create().show();
                return true;
            }
            default: {
                GameSettingsFragment.BaseSettingsFragment generalSettingsFragment = (GameSettingsFragment.GeneralSettingsFragment) this.target;
                GameSettingsFragment gameSettingsFragment = generalSettingsFragment.parent;
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(gameSettingsFragment.getContext());
                HotkeyInfo[] hotkeyInfoList = NativeLibrary.getHotkeyInfoList();
                // A null list from the native side skips the copy, the reload and the toast, yet
                // the click still counts as handled.
                if (hotkeyInfoList != null) {
                    for (HotkeyInfo hotkeyInfo : hotkeyInfoList) {
                        // Each hotkey's binding key is copied from the shared default preferences
                        // into the parent GameSettingsFragment.
                        gameSettingsFragment.copyPreference(defaultSharedPreferences, hotkeyInfo.getBindingConfigKey());
                    }
                    // The reload comes after the loop, so the screen shows all copied values
                    // together.
                    gameSettingsFragment.reloadPreferences();
                    Toast.makeText(gameSettingsFragment.getContext(), R.string.game_properties_hotkey_bindings_copied, Toast.LENGTH_LONG).show();
                }
                return true;
            }
        }
    }

    public PreferenceClickHandler(PreferenceFragmentCompat fragment, int type) {
        this.type = type;
        this.target = fragment;
    }
}
