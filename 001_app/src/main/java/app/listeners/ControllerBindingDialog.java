/*
 * Captures the next controller input as a binding for one setting key and writes it either to a
 * FilePreferenceStore, when one is given, or to the default shared preferences. Buttons pressed
 * together build a chord joined with " & ", which is saved when any of them is released. An axis
 * moving at least 0.25 from its per-device baseline is appended and saved at once. Binding type 2
 * instead records the device that owns a vibrator. Each capture path ends with saveBinding and
 * then dismisses. saveBinding either replaces the single value or, when multiple bindings are
 * allowed, swaps originalBinding for the new value inside the stored set.
 */
package app.listeners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.ArraySet;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import xyz.calvevia.android.EmulationSurfaceView;
import xyz.calvevia.android.FileHelper;
import xyz.calvevia.android.PreferenceHelpers;
import xyz.calvevia.android.R;

public final class ControllerBindingDialog extends AlertDialog {
    public final FilePreferenceStore settingsStore;
    public final String settingsKey;
    public final int bindingType;
    /**
     * Ids of buttons held down in this dialog, in press order. Non-empty means binding already
     * holds a chord that later inputs append to.
     */
    public final ArrayList<String> boundKeys = new ArrayList<>();
    /**
     * The id string being built. Null means cleared, and saveBinding then removes the key in
     * single mode.
     */
    public String binding = null;
    /**
     * In multiple mode this value is removed from the stored set before the new binding is added,
     * so editing an entry replaces it instead of adding a second one.
     */
    public String originalBinding;
    public String bindingLabel;
    /**
     * Keyed by device id: the axis values seen on that device's first motion event in this dialog.
     * Later values are measured against them, so an axis resting away from zero does not count as
     * movement.
     */
    public final HashMap<Integer, float[]> baselineAxisValues = new HashMap<>();
    /**
     * Set to the first bound axis so that motion events arriving before the dismissal takes effect
     * cannot bind a second one.
     */
    public int lastAxis = -1;
    public boolean allowMultiple = false;

    public static final int defaultState = 0;

    public ControllerBindingDialog(Context context, FilePreferenceStore settingsStore, String title,
            String settingsKey, String originalBinding, String originalBindingLabel, int bindingType, boolean allowMultiple) {
        super(context);

        this.settingsStore = settingsStore;
        this.bindingType = bindingType;
        this.settingsKey = settingsKey;
        this.originalBinding = originalBinding;
        this.bindingLabel = originalBindingLabel;
        // A null label is replaced by the no-binding text so the message has something to show.
        if (this.bindingLabel == null)
            this.bindingLabel = getContext().getString(R.string.controller_binding_dialog_no_binding);
        this.allowMultiple = allowMultiple;

        setTitle(title);
        updateMessage();

        // The positive button carries the cancel label and only closes the dialog without saving.
        setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.dialog_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // Clearing saves a null binding: single mode removes the key, while multiple mode removes
        // only originalBinding from the set.
        setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.controller_binding_dialog_clear),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        binding = null;
                        saveBinding();
                        dismiss();
                    }
                });

        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Route key presses to the binding handlers
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    return onKeyDown(keyCode, event);
                }
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    return onKeyUp(keyCode, event);
                }

                // Other key actions are not consumed, so the dialog's default key handling
                // receives them.
                return false;
            }
        });

        // A null listener still makes the button appear; its real handler is attached in show().
        setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.controller_binding_set_other),
            (DialogInterface.OnClickListener) null);
    }

    @Override
    public void show() {
        super.show();

        // The click listener is attached after showing so the button does not dismiss the dialog
        View set_other = getButton(BUTTON_NEUTRAL);
        if (set_other != null) {
            set_other.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Offers the inputs no device key or axis gives, such as the pointer's.
                    new SwitchClickListener(ControllerBindingDialog.this, 0).onClick(view);
                }
            });
        }
    }

    /**
     * Rebuilds the message from the current label. It runs at construction and after each button
     * joins the chord, so the dialog shows what is held so far.
     */
    public void updateMessage() {
        String format = getContext().getString(R.string.controller_binding_dialog_message);

        setMessage(FileHelper.format(format, bindingLabel));
    }

    /**
     * Writes binding under settingsKey. In multiple mode, stored {A, B} with originalBinding A and
     * new binding C gives {B, C}; with a null binding it gives {B}. In multiple mode set is never
     * null, so an empty set is written rather than the key being removed.
     */
    public void saveBinding() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        Set<String> set = null;
        if (!allowMultiple) {
            if (binding != null) {
                set = new ArraySet<>();
                set.add(binding);
            }
        } else {
            if (settingsStore != null)
                set = settingsStore.getStringSet(settingsKey, null);
            else {
                set = PreferenceHelpers.getStringSet(prefs, settingsKey);
                if (set != null) {
                    // The set that was read is copied into a new HashSet so the remove and add
                    // below do not change the instance that was read.
                    set = new HashSet<>(set);
                }
            }
            if (set != null) {
                if (originalBinding != null) {
                    set.remove(originalBinding);
                }
            } else {
                set = new ArraySet<>();
            }

            if (binding != null) {
                set.add(binding);
            }
        }

        if (settingsStore != null) {
            if (set != null)
                settingsStore.putStringSet(settingsKey, set);
            else
                settingsStore.remove(settingsKey);
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            if (set != null)
                editor.putStringSet(settingsKey, set);
            else
                editor.remove(settingsKey);
            // commit writes synchronously, so the value is stored before the caller dismisses the
            // dialog.
            editor.commit();
        }
    }

    /**
     * Linear check against boundKeys, used to ignore repeated key-down events for a held button
     * and to recognise the release of a chord member.
     */
    public boolean hasPressedKey(String keyCode) {
        for (String key : boundKeys) {
            if (keyCode.equals(key)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Binds at most one axis per dialog and then closes it, even if buttons of the chord are still
     * held.
     */
    public void bindAxis(InputDevice device, int axis, boolean positive) {
        if (lastAxis >= 0) {
            // Allow only one axis at a time
            return;
        }

        lastAxis = axis;
        // For a device descriptor D, positive movement on axis 1 gives "D/+Axis1" and negative
        // movement gives "D/-Axis1".
        String deviceAxisId = FileHelper.format("%s/%cAxis%d", device.getDescriptor(), positive ? '+' : '-', axis);
        // With buttons held, binding is already non-null, so the axis joins the chord, as in
        // "D/Button96 & D/+Axis1".
        if (!boundKeys.isEmpty()) {
            binding += " & " + deviceAxisId;
        } else {
            binding = deviceAxisId;
        }

        saveBinding();
        dismiss();
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Only joystick-class events from devices that EmulationSurfaceView accepts as controllers
        // are examined; everything else gets the default handling.
        if (EmulationSurfaceView.isControllerDevice(event.getDevice())
                && (event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == InputDevice.SOURCE_CLASS_JOYSTICK) {
            // handled starts true and is never cleared, so once past the range check, every event
            // from such a device is consumed whether or not an axis moved far enough.
            boolean handled = true;

            // Physical devices are scanned over the axes their motion ranges report, while virtual
            // devices use the fixed controller axis list instead.
            if (!event.getDevice().isVirtual()) {
                List<InputDevice.MotionRange> ranges = event.getDevice().getMotionRanges();
                if (ranges == null || ranges.isEmpty())
                    return super.onGenericMotionEvent(event);

                int deviceId = event.getDeviceId();
                // The baseline is taken once per device: the oldest batched sample when the event
                // carries history, zero for hat axes, and otherwise the current value.
                if (!baselineAxisValues.containsKey(deviceId)) {
                    float[] baselines = new float[ranges.size()];
                    for (int i = 0; i < ranges.size(); i++) {
                        int axisId = ranges.get(i).getAxis();
                        if (event.getHistorySize() > 0)
                            baselines[i] = event.getHistoricalAxisValue(axisId, 0);
                        else if (axisId == MotionEvent.AXIS_HAT_X || axisId == MotionEvent.AXIS_HAT_Y) // Assume the hat axes start centred
                            baselines[i] = 0;
                        else
                            baselines[i] = event.getAxisValue(axisId);
                    }
                    baselineAxisValues.put(deviceId, baselines);
                }

                float[] baselines = baselineAxisValues.get(deviceId);
                for (int i = 0; i < ranges.size(); i++) {
                    int axisId = ranges.get(i).getAxis();
                    float value = event.getAxisValue(axisId) - baselines[i];
                    // Movement is the distance from the baseline. For example, an axis with
                    // baseline -1.0 now reading -0.7 has moved 0.3, passes 0.25, and binds as
                    // positive. Only the first axis over the threshold, in list order, is bound.
                    if (Math.abs(value) >= 0.25f) {
                        InputDevice device = event.getDevice();
                        bindAxis(device, axisId, value >= 0.0f);
                        handled = true;
                        break;
                    }
                }
            } else {
                int[] axes = EmulationSurfaceView.controllerAxes;

                int deviceId = event.getDeviceId();
                if (!baselineAxisValues.containsKey(deviceId)) {
                    // Reads the first eight entries of controllerAxes, so that array must hold at
                    // least eight axes.
                    float[] baselines = new float[8];
                    for (int i = 0; i < 8; i++) {
                        int axisId = axes[i];
                        if (event.getHistorySize() > 0)
                            baselines[i] = event.getHistoricalAxisValue(axisId, 0);
                        else if (axisId == MotionEvent.AXIS_HAT_X || axisId == MotionEvent.AXIS_HAT_Y) // Assume the hat axes start centred
                            baselines[i] = 0;
                        else
                            baselines[i] = event.getAxisValue(axisId);
                    }
                    baselineAxisValues.put(deviceId, baselines);
                }

                float[] baselines = baselineAxisValues.get(deviceId);
                for (int i = 0; i < 8; i++) {
                    int axisId = axes[i];
                    float value = event.getAxisValue(axisId) - baselines[i];
                    if (Math.abs(value) >= 0.25f) {
                        InputDevice device = event.getDevice();
                        bindAxis(device, axisId, value >= 0.0f);
                        handled = true;
                        break;
                    }
                }
            }

            if (handled)
                return true;
        }

        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        InputDevice device = event.getDevice();

        if (EmulationSurfaceView.isControllerDevice(device) && EmulationSurfaceView.isControllerKeyEvent(event)) {
            // Type 1 binds buttons, type 2 binds a vibration device
            if (bindingType == 1) {
                // The stored id uses the device descriptor, while the shown label uses the device
                // name and its runtime id. For key code 96 the id is "D/Button96".
                String keyId = FileHelper.format("%s/Button%d", device.getDescriptor(),
                        event.getKeyCode());
                String label = FileHelper.format("%s[%d]/Button%d", device.getName(),
                        device.getId(), event.getKeyCode());
                // Key repeats of a held button arrive as more key-down events and are ignored
                // here.
                if (hasPressedKey(keyId))
                    return true;

                // The first button replaces the original value, and later ones extend it: pressing
                // codes 96 then 97 gives "D/Button96 & D/Button97". Nothing is saved until a
                // release.
                if (boundKeys.isEmpty()) {
                    binding = keyId;
                    bindingLabel = label;
                } else {
                    binding += " & " + keyId;
                    bindingLabel += " & " + label;
                }

                boundKeys.add(keyId);
                updateMessage();

                return true;
            } else if (bindingType == 2) {
                // Without a usable vibrator a message is shown and nothing is saved, but the
                // dialog still closes.
                if (device.getVibrator() == null || !device.getVibrator().hasVibrator()) {
                    Toast.makeText(getContext(),
                            getContext().getString(R.string.controller_settings_vibration_unsupported),
                            Toast.LENGTH_LONG).show();
                } else {
                    binding = device.getDescriptor();
                    saveBinding();
                }

                dismiss();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        InputDevice device = event.getDevice();

        if (EmulationSurfaceView.isControllerDevice(device) && EmulationSurfaceView.isControllerKeyEvent(event)) {
            // Commit on key up
            if (bindingType == 1) {
                String keyId = FileHelper.format("%s/Button%d", device.getDescriptor(),
                        event.getKeyCode());
                // Releasing any button of the chord saves the whole chord. Releases of buttons not
                // pressed in this dialog are consumed without saving.
                if (hasPressedKey(keyId)) {
                    saveBinding();
                    dismiss();
                }

                return true;
            }
        }

        // Other binding types, including type 2, pass key-up events to the default handling.
        return super.onKeyUp(keyCode, event);
    }
}
