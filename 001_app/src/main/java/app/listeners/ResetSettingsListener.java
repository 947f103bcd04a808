/*
 * Confirm handler that resets all settings through the native library using the safeMode flag,
 * shows a toast naming the reset that was loaded, and recreates the settings activity.
 */
package app.listeners;

import android.content.DialogInterface;
import android.widget.Toast;

import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.R;
import xyz.calvevia.android.SettingsActivity;

public final class ResetSettingsListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;
    public final boolean safeMode;

    public ResetSettingsListener(SettingsActivity activity, boolean safeMode) {
        this.activity = activity;
        this.safeMode = safeMode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SettingsActivity activity = this.activity;
        boolean safeMode = this.safeMode;
        NativeLibrary.setDefaultSettings(safeMode);
        Toast.makeText(activity, safeMode ? R.string.reset_settings_unsafe_loaded : R.string.reset_settings_safe_loaded, Toast.LENGTH_LONG).show();
        // recreate() rebuilds the screen, so it shows the reset values instead of stale ones.
        activity.recreate();
    }
}
