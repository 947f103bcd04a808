/*
 * Handles a pick from the input profile list in either load or save mode. In save mode the last
 * item opens a name prompt whose confirm button goes to ProfileNameConfirmListener, and any other
 * item saves over that profile by name. In load mode the chosen profile file is read into a
 * FilePreferenceStore and, unless it reported an error, applied to the settings, then a toast and
 * the optional profile listener announce the load.
 */
package app.listeners;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.R;

public final class InputProfileSelectListener implements DialogInterface.OnClickListener {
    public final ControllerSettingsFragment settingsFragment;
    public final boolean loadMode;
    /**
     * In save mode the last slot is the new-profile entry, not a real profile name.
     */
    public final String[] profileNames;

    public InputProfileSelectListener(ControllerSettingsFragment settingsFragment, boolean loadMode, String[] profileNames) {
        this.settingsFragment = settingsFragment;
        this.loadMode = loadMode;
        this.profileNames = profileNames;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ControllerSettingsFragment settingsFragment = this.settingsFragment;
        boolean loadMode = this.loadMode;
        String[] profileNames = this.profileNames;
        // When saving, the last entry asks for a new profile name.
        if (!loadMode && which == profileNames.length - 1) {
            EditText text = new EditText(settingsFragment.getContext());
            text.setSingleLine(true);
            AlertDialog.Builder builder = new AlertDialog.Builder(settingsFragment.getContext());
            builder.setTitle(R.string.input_profile_name);
            builder.setView(text);
            builder.setPositiveButton(R.string.memory_card_create_button, new ProfileNameConfirmListener(settingsFragment, text));
            builder.setNegativeButton(R.string.dialog_cancel, NoOpDismissListener.INSTANCE);
            builder.create().show();
        } else if (loadMode) {
            String name = profileNames[which];
            String inputProfilePath = NativeLibrary.getInputProfilePath(name);
            FilePreferenceStore profile = new FilePreferenceStore(inputProfilePath);
            // A profile that reported an error is not applied at all, so the current settings stay
            // unchanged.
            if (profile.hasError) {
                Toast.makeText(settingsFragment.getContext(), "Input profile loaded with errors, cancelling.", Toast.LENGTH_LONG).show();
            } else {
                // The per-game store is passed only when editing per-game settings; otherwise null
                // is passed.
                ControllerSettingsFragment.initDefaults(settingsFragment.getContext(), profile, settingsFragment.isPerGameSettings() ? settingsFragment.gameSettings : null);
                Toast.makeText(settingsFragment.getContext(), settingsFragment.getString(R.string.input_profile_loaded, name), Toast.LENGTH_LONG).show();
                // The listener is optional; when it is null, no one is told about the load.
                ControllerSettingsFragment.ProfileListener listener = settingsFragment.profileListener;
                if (listener != null) {
                    listener.onProfileLoaded();
                }
            }
        } else {
            // Saves over the chosen existing profile without asking for confirmation.
            settingsFragment.saveInputProfile(profileNames[which]);
        }
    }
}
