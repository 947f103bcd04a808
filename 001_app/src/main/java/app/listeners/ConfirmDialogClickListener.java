/*
 * Positive-button handler for confirmation dialogs, with the action chosen by kind. Kind 0 logs
 * out of achievements and refreshes the preferences screen; any other value reopens the controller
 * profile dialog with true.
 */
package app.listeners;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

import java.util.Objects;

import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.NativeLibrary;

public final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {

    public final Fragment target;
    public final int kind;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The default label comes first, but Java still matches case 0 exactly. target must be the
        // type that kind expects, or the cast throws ClassCastException, and a null target fails
        // requireNonNull.
        switch (kind) {
        default:
            ((ControllerSettingsFragment)target).showProfileDialog(true);
            return;
        case 0:
            AchievementsPreferences preferencesFragment = (AchievementsPreferences)target;
            Objects.requireNonNull(preferencesFragment);
            NativeLibrary.cheevosLogout();
            preferencesFragment.refreshLoginState();
            return;
        }
    }

    public ConfirmDialogClickListener(Fragment fragment, int kind) {
        this.target = fragment;
        this.kind = kind;
    }

}
