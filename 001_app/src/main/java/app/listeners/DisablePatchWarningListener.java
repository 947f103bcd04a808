/*
 * Dialog button handler that turns off the patch-code warning by storing false under
 * UI/DisplayPatchCodeWarning, then opens the patches menu at once.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import xyz.calvevia.android.EmulationActivity;

public final class DisablePatchWarningListener implements DialogInterface.OnClickListener {
    public final EmulationActivity activity;

    public DisablePatchWarningListener(EmulationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        EmulationActivity activity = this.activity;
        SharedPreferences.Editor editor = activity.preferences.edit();
        editor.putBoolean("UI/DisplayPatchCodeWarning", false);
        // apply() writes asynchronously, so the menu opens without waiting for the value to reach
        // disk.
        editor.apply();
        activity.showPatchesMenu();
    }
}
