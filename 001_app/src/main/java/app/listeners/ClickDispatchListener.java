/*
 * Dialog button handler that does one of two jobs, chosen by kind. Kind 0 clears a USB
 * controller's binding and settings entries, writing to the per-game profile store or to shared
 * preferences, then reports the port in a toast. Any other kind restores default settings through
 * the native library and shows a toast on the main activity.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.MainActivity;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.R;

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
                // For kind 0 the target must be a UsbDeviceFragment. Its parent fragment decides
                // which store is edited.
                ControllerSettingsFragment.UsbDeviceFragment fragment = (ControllerSettingsFragment.UsbDeviceFragment) this.target;
                // The dialog closes before the write, so it is already gone even if clearing
                // throws.
                dialog.dismiss();
                // Clear the bindings in the edited profile, or in the global settings otherwise.
                if (fragment.parent.isPerGameSettings()) {
                    FilePreferenceStore profile = fragment.parent.gameSettings;
                    // Profile edits sit between beginBatch and endBatch. Both the bindings and the
                    // settings entries are removed before a single save.
                    profile.beginBatch();
                    ControllerSettingsFragment.UsbDeviceFragment.clearBindings(profile, fragment.bindingsCategory);
                    ControllerSettingsFragment.UsbDeviceFragment.clearBindings(profile, fragment.settingsCategory);
                    profile.endBatch();
                } else {
                    // Both clear calls share one editor, so the single commit() writes every
                    // removal together.
                    SharedPreferences.Editor editor = fragment.getPreferenceManager().getSharedPreferences().edit();
                    ControllerSettingsFragment.UsbDeviceFragment.clearBindings(editor, fragment.bindingsCategory);
                    ControllerSettingsFragment.UsbDeviceFragment.clearBindings(editor, fragment.settingsCategory);
                    editor.commit();
                }
                // The port number fills the placeholder in the done message. For example, port 1
                // yields the message for controller port 1.
                Toast.makeText(fragment.parent.getContext(),
                        fragment.parent.getString(R.string.controller_settings_clear_controller_usb_bindings_done,
                        Integer.valueOf(fragment.port)), Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                MainActivity activity = (MainActivity) this.target;
                // It passes false and shows the safe-settings message, the same pair
                // ResetSettingsListener uses when its flag is false.
                NativeLibrary.setDefaultSettings(false);
                Toast.makeText(activity, R.string.reset_settings_safe_loaded, Toast.LENGTH_LONG).show();
                break;
            }
        }
    }
}
