/*
 * When the clear-bindings preference is tapped, shows a yes/no confirmation; yes runs
 * BindingsDialogListener kind 0, which clears this pad's binding, vibration and macro categories,
 * and no runs the shared ResetDialogListener2 instance, which dismisses the dialog.
 */
package app.listeners;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.R;

public final class ClearBindingsPreferenceListener implements Preference.OnPreferenceClickListener {

    public final ControllerSettingsFragment.PadFragment fragment;


    @Override
    public final boolean onPreferenceClick(Preference preference) {
        ControllerSettingsFragment.PadFragment fragment = this.fragment;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(fragment.getContext());
        alertDialogBuilder.setMessage(R.string.controller_settings_clear_controller_bindings_confirm);
        alertDialogBuilder.setPositiveButton(R.string.main_activity_yes, new BindingsDialogListener(fragment, 0));
        alertDialogBuilder.setNegativeButton(R.string.main_activity_no, ResetDialogListener2.instance);
        alertDialogBuilder.create().show();
        // Returning true marks the click as handled, so the preference runs no default action of
        // its own.
        return true;
    }

    public ClearBindingsPreferenceListener(ControllerSettingsFragment.PadFragment fragment) {
        this.fragment = fragment;
    }
}
