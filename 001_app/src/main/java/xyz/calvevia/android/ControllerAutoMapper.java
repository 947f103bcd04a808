/*
 * Writes default input bindings for one emulated pad into the default shared preferences, matching
 * each bind name that the native library reports for the pad's type against the axes and keys that
 * the chosen InputDevice reports. It also records the device's usable vibrators against the pad's
 * motor keys. autoMap fills the instance fields that mapAxis, mapButton and bindAxis read, so
 * those helpers work only after autoMap has set them and before it nulls the editor. Values are
 * strings built from the device descriptor: a signed Axis number, a Button key code, or a Vibrator
 * index. After the single commit, a toast is shown and the caller's pad preference screen is
 * rebuilt.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import app.listeners.DeviceSelectListener;

public final class ControllerAutoMapper
{
    /**
     * The interface declares no methods, but autoMap casts any non-null callback to
     * DeviceSelectListener, so a callback of another type throws ClassCastException after the
     * bindings are already committed.
     */
    public interface AutoMapCallback
    {
    }

    public ControllerAutoMapper(Context context, int padIndex, AutoMapCallback callback) {
        this.context = context;
        this.padIndex = padIndex;
        this.callback = callback;
    }

    public final Context context;
    public final int padIndex;
    public final AutoMapCallback callback;

    /**
     * These are per-run state set at the start of autoMap; editor is nulled again after the
     * commit, so the mapping helpers must not be called outside that window.
     */
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;
    public InputDevice device;
    public String padPrefix;
    public String padId;

    /**
     * The devices list is raw, so the element at index must be an InputDevice or the cast fails;
     * an index out of range throws before any preference is touched.
     */
    public static void autoMap(ControllerAutoMapper instance, ArrayList devices, int index)
    {
        InputDevice device = (InputDevice) devices.get(index);
        instance.prefs = PreferenceManager.getDefaultSharedPreferences(instance.context);
        instance.editor = instance.prefs.edit();
        instance.device = device;
        // This prefix is prepended to each bind name to form the preference key, so with the
        // "Pad%d/" pattern every binding for this pad shares one key namespace.
        instance.padPrefix = FileHelper.format("Pad%d/", instance.padIndex);
        // The pad type read from the saved settings drives both native lookups below: the list of
        // binds and the vibration capabilities.
        instance.padId = ControllerSettingsFragment.getPadType(instance.prefs, instance.padIndex);

        InputBindingInfo[] binds = NativeLibrary.getPadBinds(instance.padId, true);
        if (binds == null || binds.length == 0)
        {
            instance.log("No bindings to bind.");
        }
        else {
            for (InputBindingInfo binding : binds) {
                String name = binding.getName();
                // Stick directions go to mapAxis with a sign, and the first listed axis that the
                // device reports wins. Face and shoulder buttons map to a key. Triggers and d-pad
                // directions try axes before their key.
                switch (name) {
                    case "LRight":
                        instance.mapAxis(name, new int[]{MotionEvent.AXIS_X}, 1);
                        break;
                    case "RRight":
                        // For the right stick, AXIS_Z is tried before AXIS_RX and AXIS_RZ before
                        // AXIS_RY, so a device that reports both pairs is bound to Z/RZ.
                        instance.mapAxis(name, new int[]{MotionEvent.AXIS_Z, MotionEvent.AXIS_RX}, 1);
                        break;
                    case "Select":
                        instance.mapButton(name, new int[]{KeyEvent.KEYCODE_BUTTON_SELECT}, null);
                        break;
                    case "Square":
                        instance.mapButton(name, new int[]{KeyEvent.KEYCODE_BUTTON_X}, null);
                        break;
                    case "L1":
                        instance.mapButton(name, new int[]{KeyEvent.KEYCODE_BUTTON_L1}, null);
                        break;
                    case "L2":
                        // AXIS_BRAKE, AXIS_LTRIGGER and AXIS_Z are tried in that order with
                        // positive direction; KEYCODE_BUTTON_L2 is used only if the device reports
                        // none of them.
                        instance.mapButton(name, new int[]{KeyEvent.KEYCODE_BUTTON_L2},
                                new int[][]{
                                        {MotionEvent.AXIS_BRAKE, 1},
                                        {MotionEvent.AXIS_LTRIGGER, 1},
                                        {MotionEvent.AXIS_Z, 1},
                                });
                        break;
                    case "L3":
                        instance.mapButton(name, new int[]{KeyEvent.KEYCODE_BUTTON_THUMBL}, null);
                        break;
                    case "R1":
                        instance.mapButton(name, new int[]{KeyEvent.KEYCODE_BUTTON_R1}, null);
                        break;
                    case "R2":
                        instance.mapButton(name, new int[]{KeyEvent.KEYCODE_BUTTON_R2},
                                new int[][]{
                                        {MotionEvent.AXIS_GAS, 1},
                                        {MotionEvent.AXIS_RTRIGGER, 1},
                                        {MotionEvent.AXIS_RZ, 1},
                                });
                        break;
                    case "R3":
                        instance.mapButton(name, new int[]{KeyEvent.KEYCODE_BUTTON_THUMBR}, null);
                        break;
                    case "Up":
                        // The hat axis comes first, so a pad with a hat gets Up bound to the
                        // negative AXIS_HAT_Y direction rather than to the d-pad key.
                        instance.mapButton(name, new int[]{KeyEvent.KEYCODE_DPAD_UP},
                                new int[][]{{MotionEvent.AXIS_HAT_Y, -1}});
                        break;
                    case "LUp":
                        instance.mapAxis(name, new int[]{MotionEvent.AXIS_Y}, -1);
                        break;
                    case "RUp":
                        instance.mapAxis(name, new int[]{MotionEvent.AXIS_RZ, MotionEvent.AXIS_RY}, -1);
                        break;
                    case "Down":
                        instance.mapButton(name, new int[]{KeyEvent.KEYCODE_DPAD_DOWN},
                                new int[][]{{MotionEvent.AXIS_HAT_Y, 1}});
                        break;
                    case "Left":
                        instance.mapButton(name, new int[]{KeyEvent.KEYCODE_DPAD_LEFT},
                                new int[][]{{MotionEvent.AXIS_HAT_X, -1}});
                        break;
                    case "Cross":
                        instance.mapButton(name, new int[]{KeyEvent.KEYCODE_BUTTON_A}, null);
                        break;
                    case "LDown":
                        instance.mapAxis(name, new int[]{MotionEvent.AXIS_Y}, 1);
                        break;
                    case "LLeft":
                        instance.mapAxis(name, new int[]{MotionEvent.AXIS_X}, -1);
                        break;
                    case "RDown":
                        instance.mapAxis(name, new int[]{MotionEvent.AXIS_RZ, MotionEvent.AXIS_RY}, 1);
                        break;
                    case "RLeft":
                        instance.mapAxis(name, new int[]{MotionEvent.AXIS_Z, MotionEvent.AXIS_RX}, -1);
                        break;
                    case "Right":
                        instance.mapButton(name, new int[]{KeyEvent.KEYCODE_DPAD_RIGHT},
                                new int[][]{{MotionEvent.AXIS_HAT_X, 1}});
                        break;
                    case "Start":
                        instance.mapButton(name, new int[]{KeyEvent.KEYCODE_BUTTON_START}, null);
                        break;
                    case "Triangle":
                        instance.mapButton(name, new int[]{KeyEvent.KEYCODE_BUTTON_Y}, null);
                        break;
                    case "Analog":
                        instance.mapButton(name, new int[]{KeyEvent.KEYCODE_BUTTON_MODE}, null);
                        break;
                    case "Circle":
                        instance.mapButton(name, new int[]{KeyEvent.KEYCODE_BUTTON_B}, null);
                        break;
                    default:
                        // Binds without a case are only logged, so any existing preference for
                        // them is left as it was.
                        instance.log("Binding '%s' not supported by auto mapping.", binding);
                        break;
                }
            }
        }

        // A value of 1 writes separate LargeMotor and SmallMotor keys, a value of 2 writes a
        // single Motor key, and any other non-zero value finds vibrators but writes nothing.
        int vibrationCaps = NativeLibrary.getPadVibrationCapabilities(instance.padId);
        if (vibrationCaps == 0)
        {
            instance.log("No vibration motors to bind.");
        }
        else
        {
            // Use the vibrator manager where available, otherwise fall back to the device's single vibrator.
            boolean needLegacy = true;
            ArrayList<String> vibrators = new ArrayList<>();
            // Each usable vibrator is numbered by the list size at the time it is added, so the
            // numbering stays contiguous. For example, ids whose second vibrator reports no motor
            // yield Vibrator0 and Vibrator1 for the first and third.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm = instance.device.getVibratorManager();
                if (vm != null) {
                    int[] vidArray = vm.getVibratorIds();
                    if (vidArray != null) {
                        for (int vid : vidArray) {
                            Vibrator vb = vm.getVibrator(vid);
                            if (vb != null && vb.hasVibrator()) {
                                vibrators.add(FileHelper.format("%s/Vibrator%d", instance.device.getDescriptor(), vibrators.size()));
                                needLegacy = false;
                            }
                        }
                    }
                }
            }
            // The single-vibrator path runs below API 31, and also on newer systems when the
            // manager yielded no usable vibrator.
            if (needLegacy) {
                Vibrator vb = instance.device.getVibrator();
                if (vb != null && vb.hasVibrator()) {
                    vibrators.add(FileHelper.format("%s/Vibrator0", instance.device.getDescriptor()));
                }
            }
            if (vibrators.isEmpty())
            {
                instance.log("No vibrators found.");
            }
            else {
                instance.log("Binding vibration to device '%s'.", instance.device.getDescriptor());

                if (vibrationCaps == 1) {
                    // With two or more vibrators, LargeMotor takes the second entry and SmallMotor
                    // the first, and any further entries are ignored. With exactly one, both keys
                    // point at Vibrator0.
                    if (vibrators.size() > 1) {
                        instance.log("Binding large/small motors separately");
                        instance.editor.putString(FileHelper.format("%sLargeMotor", instance.padPrefix), vibrators.get(1));
                        instance.editor.putString(FileHelper.format("%sSmallMotor", instance.padPrefix), vibrators.get(0));
                    } else {
                        instance.log("Combining motors bindings");
                        instance.editor.putString(FileHelper.format("%sLargeMotor", instance.padPrefix), vibrators.get(0));
                        instance.editor.putString(FileHelper.format("%sSmallMotor", instance.padPrefix), vibrators.get(0));
                    }
                } else if (vibrationCaps == 2) {
                    instance.editor.putString(FileHelper.format("%sMotor", instance.padPrefix), vibrators.get(0));
                }
            }
        }

        // All puts from the mapping helpers land in this one synchronous commit, so nothing is
        // saved if an earlier step throws.
        instance.editor.commit();
        instance.editor = null;

        Toast.makeText(instance.context, R.string.controller_auto_mapping_complete, Toast.LENGTH_LONG).show();

        // The pad preferences are cleared and re-added from the selected preference value so that
        // the screen shows the bindings just written.
        if (instance.callback != null) {
            ((DeviceSelectListener)instance.callback).fragment.clearPadPreferences();
            ((DeviceSelectListener)instance.callback).fragment.addPadPreferences(((DeviceSelectListener)instance.callback).preference.getValue());
        }
    }

    /**
     * Axes are tried in list order, and each is checked against every motion range the device
     * reports. The first match is bound, and the method returns, so earlier axes take priority. If
     * none matches, nothing is written and the old value stays.
     */
    public void mapAxis(String bind, int[] axisList, int direction) {
        List<InputDevice.MotionRange> motions = device.getMotionRanges();
        for (int axis : axisList) {
            for (InputDevice.MotionRange range : motions) {
                if (range.getAxis() == axis) {
                    bindAxis(bind, axis, direction);
                    return;
                }
            }
        }
        log("No automatic bindings found for axis '%s'", bind);
    }

    public void log(String message, Object... args) {
        Log.i("ControllerAutoMapper", FileHelper.format(message, args));
    }

    /**
     * Only the sign of direction counts, and zero counts as '+'. For example, LLeft with AXIS_X
     * (0) and direction -1 stores "<descriptor>/-Axis0".
     */
    public void bindAxis(String bind, int axis, int direction) {
        char directionString = direction < 0 ? '-' : '+';
        log("Binding button '%s' to axis '%s' (%d) direction %c", bind, MotionEvent.axisToString(axis), axis, directionString);
        editor.putString(padPrefix + bind, FileHelper.format("%s/%cAxis%d", device.getDescriptor(), directionString, axis));
    }

    /**
     * The axis list may be null for plain buttons. An axis match returns at once, so the key
     * fallback below runs only when no listed axis exists on the device.
     */
    public void mapButton(String bind, int[] keyList, int[][] axisList) {
        // Axes take priority over keys when the device reports them.
        if (axisList != null) {
            List<InputDevice.MotionRange> motions = device.getMotionRanges();
            for (int[] axisPair : axisList) {
                int axis = axisPair[0];
                int direction = axisPair[1];
                for (InputDevice.MotionRange range : motions) {
                    if (range.getAxis() == axis) {
                        bindAxis(bind, axis, direction);
                        return;
                    }
                }
            }
        }

        // hasKeys returns one flag per key in keyList order, so index i maps back to keyList[i].
        // Cross, for example, stores "<descriptor>/Button96" when KEYCODE_BUTTON_A (96) is
        // present.
        boolean[] keys = device.hasKeys(keyList);
        for (int i = 0; i < keys.length; i++) {
            if (keys[i]) {
                int keyCode = keyList[i];
                log("Binding button '%s' to key '%s' (%d)", bind, KeyEvent.keyCodeToString(keyCode), keyCode);
                editor.putString(padPrefix + bind, FileHelper.format("%s/Button%d", device.getDescriptor(), keyCode));
                return;
            }
        }
        log("No automatic bindings found for button '%s'", bind);
    }
}
