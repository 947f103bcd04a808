/*
 * Opens the patches menu from the emulation menu, first showing a warning dialog unless that
 * warning has been turned off.
 */
package app.listeners;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.R;

public final class PatchCodeWarningPreferenceListener implements Preference.OnPreferenceClickListener {

    public final EmulationActivity.MainMenuFragment menu;

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        menu.dialog.dismissMenu(false);
        EmulationActivity emulationActivity = menu.activity;
        // The key defaults to true, so the warning appears until false is stored; only then does
        // the click go straight to showPatchesMenu.
        if (!emulationActivity.preferences.getBoolean("UI/DisplayPatchCodeWarning", true)) {
            emulationActivity.showPatchesMenu();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(emulationActivity);
            builder.setMessage(R.string.emulation_activity_patch_code_warning);
            // Yes, No and the don't-ask-again button each get their own listener bound to the
            // activity, and those listeners decide what follows the warning.
            builder.setPositiveButton(R.string.main_activity_yes, new BindingsDialogListener(emulationActivity, 1));
            builder.setNegativeButton(R.string.main_activity_no, new EmulationDialogListener(emulationActivity));
            builder.setNeutralButton(R.string.emulation_activity_patch_code_warning_dont_ask_again, new DisablePatchWarningListener(emulationActivity));
            builder.create().show();
        }
        // True is returned on both paths, marking the click as handled.
        return true;
    }

    public PatchCodeWarningPreferenceListener(EmulationActivity.MainMenuFragment mainMenuFragment) {
        this.menu = mainMenuFragment;
    }

}
