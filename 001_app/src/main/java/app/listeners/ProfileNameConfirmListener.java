/*
 * Confirm-button handler for the new input profile prompt. It reads the typed name and saves the
 * current controller settings under it, or shows a toast when nothing was entered.
 */
package app.listeners;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import xyz.calvevia.android.ControllerSettingsFragment;

public final class ProfileNameConfirmListener implements DialogInterface.OnClickListener {
    public final ControllerSettingsFragment settingsFragment;
    public final EditText nameInput;

    public ProfileNameConfirmListener(ControllerSettingsFragment settingsFragment, EditText nameInput) {
        this.settingsFragment = settingsFragment;
        this.nameInput = nameInput;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ControllerSettingsFragment settingsFragment = this.settingsFragment;
        String name = this.nameInput.getText().toString();
        // TextUtils.isEmpty treats null and "" alike. A name made only of spaces is not empty and
        // is saved as typed.
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(settingsFragment.getContext(), "You must enter a profile name.", Toast.LENGTH_LONG).show();
        } else {
            settingsFragment.saveInputProfile(name);
        }
    }
}
