package app.listeners;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.MainActivity;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.R;

/**
 * Dialog handler shared by two callers. kind picks the action and the type target must have: 0
 * means a UsbDeviceFragment, any other value a MainActivity.
 */
public final class ClickDispatchListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickDispatchListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: {
                ControllerSettingsFragment.UsbDeviceFragment fragment = (ControllerSettingsFragment.UsbDeviceFragment) this.target;
                dialog.dismiss();
                // Clear the bindings in the edited profile, or in the global settings otherwise.
                if (fragment.settingsFragment.isEditingProfile()) {
                    SettingsFile profile = fragment.settingsFragment.currentProfile;
                    // Profile edits sit between beginEdit and save. Both button and axis bindings
                    // are removed before a single save.
                    profile.beginEdit();
                    ControllerSettingsFragment.UsbDeviceFragment.removeBindings(profile, fragment.buttonBindings);
                    ControllerSettingsFragment.UsbDeviceFragment.removeBindings(profile, fragment.axisBindings);
                    profile.save();
                } else {
                    // Without a profile, both removals go through one editor and are written
                    // together by commit().
                    SharedPreferences.Editor editor = fragment.j0.getSharedPreferences().edit();
                    ControllerSettingsFragment.UsbDeviceFragment.removeBindings(editor, fragment.buttonBindings);
                    ControllerSettingsFragment.UsbDeviceFragment.removeBindings(editor, fragment.axisBindings);
                    editor.commit();
                }
                // The controller index fills the placeholder in the done message.
                Toast.makeText(fragment.settingsFragment.getContext(),
                        fragment.settingsFragment.getString(R.string.controller_settings_clear_controller_usb_bindings_done,
                        Integer.valueOf(fragment.controllerIndex)), Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                MainActivity activity = (MainActivity) this.target;
                NativeLibrary.setDefaultSettings(false);
                Toast.makeText(activity, R.string.reset_settings_safe_loaded, Toast.LENGTH_LONG).show();
                break;
            }
        }
    }
}
