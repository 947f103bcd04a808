/*
 * Resets touchscreen controller settings to fixed defaults after a confirm click. It writes
 * general options such as opacity, auto-hide and view into the default shared preferences. It then
 * resets each button's visibility, position, scale and toggle state for each view and orientation,
 * commits everything in one write, and asks the native library to restore default pad settings.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.R;
import xyz.calvevia.android.TouchscreenController;

public final class ResetControllerSettingsListener implements DialogInterface.OnClickListener {
    public final ControllerSettingsFragment settingsFragment;

    public ResetControllerSettingsListener(ControllerSettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ControllerSettingsFragment settingsFragment = this.settingsFragment;
        // The default shared preferences are always used here; the fragment only supplies the
        // context.
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(settingsFragment.getContext());
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        // Opacity 75 is on the same 0 to 100 scale as the opacity slider.
        editor.putInt("TouchscreenController/Opacity", 75);
        editor.putInt("TouchscreenController/AutoHideTime", 0);
        // PortIndex is stored as a string, not an int.
        editor.putString("TouchscreenController/PortIndex", "0");
        editor.putString("TouchscreenController/View", "analog_stick");
        editor.putBoolean("TouchscreenController/AutoHide", false);
        editor.putBoolean("TouchscreenController/TouchGliding", false);
        editor.putBoolean("TouchscreenController/HapticFeedback", false);
        editor.putBoolean("TouchscreenController/BindToRightStick", false);
        // Reset the layout of every button for each view type and orientation.
        String[] views = TouchscreenController.INPUT_TYPES;
        // The fixed bounds 4, 2 and 27 must match the lengths of INPUT_TYPES, ORIENTATIONS and
        // ALL_BUTTON_NAMES. A shorter array throws, and a longer one leaves entries unreset.
        for (int viewIndex = 0; viewIndex < 4; viewIndex++) {
            String view = views[viewIndex];
            String[] orientations = TouchscreenController.ORIENTATIONS;
            for (int orientationIndex = 0; orientationIndex < 2; orientationIndex++) {
                String orientation = orientations[orientationIndex];
                String[] buttons = TouchscreenController.ALL_BUTTON_NAMES;
                for (int buttonIndex = 0; buttonIndex < 27; buttonIndex++) {
                    String button = buttons[buttonIndex];
                    // Only standard buttons start out visible. Each key is built from the view,
                    // button and orientation.
                    editor.putBoolean(TouchscreenController.visibleKey(view, button, orientation), TouchscreenController.isStandardButton(button));
                    // Zero offsets and a scale of 1.0 return each button to its base position and
                    // size.
                    editor.putFloat(TouchscreenController.xTranslationKey(view, button, orientation), 0.0F);
                    editor.putFloat(TouchscreenController.yTranslationKey(view, button, orientation), 0.0F);
                    editor.putFloat(TouchscreenController.scaleKey(view, button, orientation), 1.0F);
                }
            }
            // Toggle keys depend only on the view and the button, so they are reset once per view,
            // outside the orientation loop. That gives 4 × 27 = 108 toggle entries, against 4 × 2
            // × 27 = 216 entries per key kind above.
            String[] buttons = TouchscreenController.ALL_BUTTON_NAMES;
            for (int buttonIndex = 0; buttonIndex < 27; buttonIndex++) {
                editor.putBoolean(TouchscreenController.toggleKey(view, buttons[buttonIndex]), false);
            }
        }
        // commit() writes synchronously, so every key is stored before the native reset and the
        // toast.
        editor.commit();
        // The native pad defaults are reset separately from the touchscreen keys written above.
        NativeLibrary.setDefaultPadSettings();
        Toast.makeText(settingsFragment.getContext(), R.string.controller_settings_reset_done, Toast.LENGTH_LONG).show();
    }
}
