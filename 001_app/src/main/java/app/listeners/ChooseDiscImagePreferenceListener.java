/*
 * Handles a menu preference click by closing the emulation menu and opening the system chooser to
 * pick a disc image file.
 */
package app.listeners;

import android.content.Intent;

import androidx.preference.Preference;

import java.util.Objects;

import xyz.calvevia.android.EmulationActivity;

public final class ChooseDiscImagePreferenceListener implements Preference.OnPreferenceClickListener {

    public final EmulationActivity.MainMenuFragment emulation;

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        emulation.dialog.dismissMenu(true);
        EmulationActivity emulationActivity = this.emulation.activity;
        // Throws NullPointerException if the fragment has no activity, before any intent is built.
        Objects.requireNonNull(emulationActivity);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Allows any MIME type, limited to openable content. The pick comes back to the activity's
        // onActivityResult with request code 1.
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        emulationActivity.startActivityForResult(Intent.createChooser(intent, "Choose Disc Image"), 1);
        return true;
    }

    public ChooseDiscImagePreferenceListener(EmulationActivity.MainMenuFragment mainMenuFragment) {
        this.emulation = mainMenuFragment;
    }

}
