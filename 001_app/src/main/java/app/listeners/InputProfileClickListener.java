/*
 * Single-choice dialog handler that sets or clears a per-game input profile override. The chosen
 * profile name is written to the parent's game settings under Pad/InputProfileName and shown as
 * the preference summary; picking the first entry removes the key instead. The dialog is dismissed
 * afterwards.
 */
package app.listeners;

import android.content.DialogInterface;

import androidx.preference.Preference;

import java.util.Objects;

import xyz.calvevia.android.GameSettingsFragment;
import xyz.calvevia.android.R;

public final class InputProfileClickListener implements DialogInterface.OnClickListener {
    public final GameSettingsFragment.GeneralSettingsFragment settingsFragment;
    public final Preference preference;
    public final String[] profileNames;

    public InputProfileClickListener(GameSettingsFragment.GeneralSettingsFragment generalSettingsFragment, Preference preference, String[] profileNames) {
        this.settingsFragment = generalSettingsFragment;
        this.preference = preference;
        this.profileNames = profileNames;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        GameSettingsFragment.BaseSettingsFragment baseSettingsFragment = this.settingsFragment;
        Preference preference = this.preference;
        String[] profileNames = this.profileNames;
        Objects.requireNonNull(baseSettingsFragment);
        // the first entry stands for the global setting
        if (which == 0) {
            preference.setSummary(R.string.game_properties_use_global_setting);
            // Removing the key, rather than storing a name, leaves the per-game settings with no
            // profile entry at all.
            baseSettingsFragment.parent.gameSettings.remove("Pad/InputProfileName");
        } else {
            // which indexes profileNames directly, so the array must line up with the dialog
            // items, index 0 included. For example, which 2 stores profileNames[2].
            preference.setSummary(profileNames[which]);
            baseSettingsFragment.parent.gameSettings.putString("Pad/InputProfileName", profileNames[which]);
        }
        // Dismissed explicitly, because tapping a single-choice item does not close an AlertDialog
        // by itself.
        dialogInterface.dismiss();
    }
}
