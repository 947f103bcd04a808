/*
 * Reacts to input devices being connected, reconfigured or disconnected while emulation runs. Each
 * of the three callbacks logs the device id under the EmulationActivity tag, has the surface view
 * refresh its input devices, and then asks the activity to update the touchscreen controller, in
 * that order.
 */
package app.listeners;

import android.hardware.input.InputManager;
import android.util.Log;

import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.FileHelper;

public final class InputDeviceChangeListener implements InputManager.InputDeviceListener {
    public final EmulationActivity emulationActivity;

    public InputDeviceChangeListener(EmulationActivity emulationActivity) {
        this.emulationActivity = emulationActivity;
    }

    @Override // android.hardware.input.InputManager.InputDeviceListener
    public final void onInputDeviceAdded(int deviceId) {
        Log.i("EmulationActivity", FileHelper.format("InputDeviceAdded %d", Integer.valueOf(deviceId)));
        EmulationActivity emulationActivity = this.emulationActivity;
        // Refresh runs before the touchscreen update, so the update follows the surface view's
        // refreshed device set.
        emulationActivity.surfaceView.refreshInputDevices();
        emulationActivity.updateTouchscreenController();
    }

    @Override // android.hardware.input.InputManager.InputDeviceListener
    public final void onInputDeviceChanged(int deviceId) {
        Log.i("EmulationActivity", FileHelper.format("InputDeviceChanged %d", Integer.valueOf(deviceId)));
        EmulationActivity emulationActivity = this.emulationActivity;
        emulationActivity.surfaceView.refreshInputDevices();
        emulationActivity.updateTouchscreenController();
    }

    @Override // android.hardware.input.InputManager.InputDeviceListener
    public final void onInputDeviceRemoved(int deviceId) {
        Log.i("EmulationActivity", FileHelper.format("InputDeviceRemoved %d", Integer.valueOf(deviceId)));
        EmulationActivity emulationActivity = this.emulationActivity;
        emulationActivity.surfaceView.refreshInputDevices();
        emulationActivity.updateTouchscreenController();
    }
}
