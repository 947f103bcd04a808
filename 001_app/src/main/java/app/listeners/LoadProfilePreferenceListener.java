/*
 * Shows a yes/no confirmation dialog from the controller settings. Yes reopens the parent's
 * profile dialog through ConfirmDialogClickListener, and no just closes the dialog.
 */
package app.listeners;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import xyz.calvevia.android.ControllerSettingsFragment;

public final class LoadProfilePreferenceListener implements Preference.OnPreferenceClickListener {

    public final ControllerSettingsFragment.ControllerFragment host;

    @Override
    public final boolean onPreferenceClick(Preference p) {
        Fragment fragment = host.parent;
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
        builder.setTitle(xyz.calvevia.android.R.string.load_input_profile);
        builder.setMessage(xyz.calvevia.android.R.string.load_input_profile_warning);
        // Kind 1 routes the yes click to the non-zero branch, which casts the fragment to
        // ControllerSettingsFragment and calls showProfileDialog(true).
        builder.setPositiveButton(xyz.calvevia.android.R.string.dialog_yes, new ConfirmDialogClickListener(fragment, 1));
        // DISMISS_AND_RESET only dismisses, like the other shared instances.
        builder.setNegativeButton(xyz.calvevia.android.R.string.dialog_no, DialogDismissListener.DISMISS_AND_RESET);
        builder.create().show();
        return true;
    }

    public LoadProfilePreferenceListener(ControllerSettingsFragment.ControllerFragment controllerFragment) {
        this.host = controllerFragment;
    }

}
