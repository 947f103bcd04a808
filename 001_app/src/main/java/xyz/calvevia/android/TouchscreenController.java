/*
 * Drives an on-screen gamepad overlay. loadLayout or loadUsbLayout must run first: they set the
 * activity, pad index and bind table that every later call reads, inflate a layout, bind its child
 * views to bind indices and restore each view's saved position, scale and visibility. Touches
 * enter through handleTouch, which tracks pointers coming and going and the auto-hide timer, then
 * hands off to handleTouchEvent to hit-test buttons, sticks and the DPad. pointerMap and
 * analogPointerId are shared by those two methods so that one finger drives one control. In edit
 * mode, handleEditDrag moves or scales a control on a grid and saves the result.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;

import app.listeners.AxisVisibilityListener;
import app.listeners.ControllerTouchDelegate;
import app.listeners.ControllerTouchListener;
import app.listeners.FilePreferenceStore;
import app.listeners.LeaderboardRunnable;
import app.listeners.SimpleDismissClickListener;
import app.listeners.TouchscreenLayoutMenuListener;

public final class TouchscreenController extends FrameLayout
{
    /**
     * Holds the same two strings getOrientationString returns; these are embedded in every
     * per-orientation setting key.
     */
    public static final String[] ORIENTATIONS =
            {
                    "Portrait",
                    "Landscape",
            };

    /**
     * loadLayout inflates a view for the first three types, and only loadUsbLayout handles
     * lightgun. For "none" or any other string the controller is left with no controls.
     */
    public static final String[] INPUT_TYPES =
            {
                    "digital", "analog_stick", "analog_sticks", "lightgun",
            };

    /**
     * Config names of controls the layouts can carry, covering sticks, macros and hotkeys as well
     * as the pad buttons.
     */
    public static final String[] ALL_BUTTON_NAMES =
            new String[]
                    {
                            "DPad",
                            "L1Button",
                            "L2Button",
                            "SelectButton",
                            "StartButton",
                            "TriangleButton",
                            "CircleButton",
                            "CrossButton",
                            "SquareButton",
                            "R1Button",
                            "R2Button",
                            "L3Button",
                            "R3Button",
                            "LeftAxis",
                            "RightAxis",
                            "Pressure",
                            "Macro1", "Macro2", "Macro3", "Macro4",
                            "ToggleFastForward", "ToggleTurbo", "ToggleSlowmo",
                            "AnalogToggle", "OpenPauseMenu",
                            "QuickLoad",
                            "QuickSave",
                    };

    /**
     * A subset of ALL_BUTTON_NAMES without L3, R3, Pressure, the macros and most hotkeys;
     * isStandardButton tests membership in it.
     */
    public static final String[] STANDARD_BUTTON_NAMES =
            new String[]
                    {
                            "DPad",
                            "L1Button",
                            "L2Button",
                            "SelectButton",
                            "StartButton",
                            "TriangleButton",
                            "CircleButton",
                            "CrossButton",
                            "SquareButton",
                            "R1Button",
                            "R2Button",
                            "LeftAxis",
                            "RightAxis",
                            "AnalogToggle", "OpenPauseMenu"
                    };

    /**
     * Linear, case-sensitive scan. name must be non-null because equals is called on it. Any name
     * outside STANDARD_BUTTON_NAMES, such as Macro1, returns false.
     */
    public static boolean isStandardButton(String name)
    {
        for (String buttonName : STANDARD_BUTTON_NAMES)
            if (name.equals(buttonName))
                return true;
        return false;
    }

    /**
     * Set by the load methods. It supplies activeSettings and the typed setting getters, so it
     * must be set before any method that reads or writes layout settings.
     */
    public EmulationActivity activity;
    public boolean hapticEnabled;
    /**
     * Port written into each bound view. loadUsbLayout makes it negative for USB devices.
     */
    public int padIndex;
    public String padId;
    /**
     * Bind table from NativeLibrary for padId. getBindIndexByName searches it by name, and when it
     * is null every lookup returns -1.
     */
    public InputBindingInfo[] bindings;

    /**
     * Both values form part of every per-control setting key, so changing either one selects a
     * different set of saved positions.
     */
    public String layoutType;
    public String orientation;

    /**
     * Registries filled by the bind methods and cleared on each load. Every transform, hit test,
     * reset and dialog walks them in the same order: buttons, then axes, then the DPad.
     */
    public ArrayList<TouchscreenControllerButtonView> buttons = new ArrayList<TouchscreenControllerButtonView>();
    public ArrayList<TouchscreenControllerAxisView> axes = new ArrayList<TouchscreenControllerAxisView>();
    public TouchscreenControllerDPadView dpad = null;

    public View layoutView;

    /**
     * 1 means not editing: exitEditMode restores it and the load methods test for it. In
     * handleEditDrag, 2 moves the dragged control and any other value scales it.
     */
    public int editMode = 1;
    /**
     * Drag state for handleEditDrag: the control under the finger, its config name for the setting
     * keys, the last snapped finger position and the scale it had when the drag began. All of it
     * is cleared when the finger lifts.
     */
    public View draggedView = null;
    public String draggedName = null;
    public float dragX = 0;
    public float dragY = 0;
    public float dragScale = 0;
    /**
     * Inflated lazily by enterEditMode and removed by exitEditMode; it is non-null while the edit
     * overlay is attached.
     */
    public ConstraintLayout editOverlay = null;

    /**
     * opacity is a percentage that applyOpacity turns into view alpha. autoHideTime is in seconds,
     * and 0 turns auto-hide off.
     */
    public int opacity = 100;
    public int autoHideTime = 0;

    /* Map of all pointers assigned to views.
     * This handles a case where the button is released after the pointer has been moved
     * onto the button. If you don't handle this scenario then the button will remain
     * pressed. This map also prevents the same pointer being assigned to multiple buttons.
     */
    public HashMap pointerMap = new HashMap();

    /**
     * When true, a new finger that lands on no visible control becomes the analog pointer in
     * handleTouchEvent.
     */
    public boolean exclusiveTouch = false;

    /**
     * Id of the finger forwarded to NativeLibrary.handlePointerEvent, or -1 when there is none.
     * isPointerAssigned counts it too, so buttons, axes and the DPad ignore that finger.
     */
    public int analogPointerId = -1;

    /**
     * Runs on the main looper. hideTask is what scheduleAutoHide posts, and hideScheduled records
     * whether a post is pending so it can be removed before reposting.
     */
    public Handler handler = null;
    public LeaderboardRunnable hideTask = new LeaderboardRunnable(this, 1);
    public boolean hideScheduled = false;

    /**
     * The overlay is made unfocusable so it never takes input focus. The handler is bound to the
     * main looper so delayed tasks run on the UI thread.
     */
    public TouchscreenController(Context context)
    {
        super(context);
        setFocusable(false);
        setFocusableInTouchMode(false);
        handler = new Handler(context.getMainLooper());
    }

    /**
     * Writes to the active settings file when one exists; otherwise it commits synchronously to
     * the default SharedPreferences, and the editor is created only in that case. It then applies
     * the value at once without animation and restarts the auto-hide countdown.
     */
    private void setOpacity(int opacity)
    {
        SharedPreferences.Editor editor = null;
        if (activity.activeSettings == null)
            editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        if (activity.activeSettings != null)
            activity.activeSettings.putInt("TouchscreenController/Opacity", opacity);
        else
            editor.putInt("TouchscreenController/Opacity", opacity);
        if (editor != null)
            editor.commit();
        this.opacity = opacity;
        applyOpacity(false);
        scheduleAutoHide();
    }

    /**
     * Static entry point that forwards to the private setOpacity for code holding a controller
     * reference.
     */
    public static void changeOpacity(TouchscreenController controller, int opacity)
    {
        controller.setOpacity(opacity);
    }

    /**
     * Converts the percentage to alpha, so 75 gives 0.75. The result is clamped to 0..1, so an
     * out-of-range setting still gives a valid alpha. Any view Animation is cleared first.
     */
    public final void applyOpacity(boolean animated)
    {
        clearAnimation();

        float alpha = (float)this.opacity / 100;
        if (alpha < 0)
            alpha = 0;
        else if (alpha > 1)
            alpha = 1;

        // Returns early when the current alpha already equals the target, so no animation is
        // started.
        if (getAlpha() == alpha)
            return;

        if (!animated)
            setAlpha(alpha);
        else
            animate()
                    .alpha(alpha)
                    .start();
    }

    /**
     * Rounds a pixel coordinate to the nearest multiple of 20dp in pixels. At density 2.0 the grid
     * is 40px, so 95 becomes round(2.375)*40 = 80 and 105 becomes round(2.625)*40 = 120.
     */
    public final float snapToGrid(float value)
    {
        final float gridSpacing = 20;
        float metricValue = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, gridSpacing, getResources().getDisplayMetrics());

        return Math.round(value / metricValue) * metricValue;
    }

    /**
     * Reposts hideTask autoHideTime seconds from now; 5 becomes 5000 ms. A pending post is removed
     * first, so only one is ever queued. With autoHideTime 0 nothing is posted.
     */
    public final void scheduleAutoHide()
    {
        if (autoHideTime == 0)
            return;
        if (hideScheduled)
            handler.removeCallbacks(hideTask);
        handler.postDelayed(hideTask, autoHideTime * 1000);
        hideScheduled = true;
    }

    /**
     * Does nothing when auto-hide is off. If a hide is pending, it only removes the post and
     * clears the flag, leaving alpha alone. Otherwise it animates alpha back to the configured
     * opacity.
     */
    public final void showControls()
    {
        if (autoHideTime == 0)
            return;
        if (hideScheduled)
        {
            handler.removeCallbacks(hideTask);
            hideScheduled = false;
            return;
        }
        applyOpacity(true);
    }

    /**
     * Removes a pending hide without reposting, so scheduleAutoHide must be called to start the
     * timer again.
     */
    public final void cancelAutoHide()
    {
        if (!hideScheduled)
            return;
        handler.removeCallbacks(hideTask);
        hideScheduled = false;
    }

    /**
     * The overlay is inflated only once, with attachToRoot false and then added by hand; later
     * calls only change the mode. showControls runs, and when an active settings file exists a
     * toast names it.
     */
    public final void enterEditMode(int mode)
    {
        if (editOverlay == null)
        {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            editOverlay = (ConstraintLayout) inflater.inflate(R.layout.layout_touchscreen_controller_edit, this,false);

            Button optionsButton = editOverlay.findViewById(R.id.options);
            optionsButton.setOnClickListener(new TouchscreenLayoutMenuListener(this));

            addView(editOverlay);
        }

        editMode = mode;
        showControls();

        if (activity.activeSettings != null)
            Toast.makeText(getContext(), String.format("Editing layout in '%s'.", FileHelper.getFileNameForPath(activity.activeSettings.path)), Toast.LENGTH_SHORT).show();
    }

    /**
     * Detaches the overlay, returns to mode 1 and clears the drag position, then restarts the
     * auto-hide timer. It calls pauseVM(false) when isVMPaused reports true.
     */
    public final void exitEditMode()
    {
        if (editOverlay != null)
        {
            removeView(editOverlay);
            editOverlay = null;
        }
        editMode = 1;
        draggedView = null;
        draggedName = null;
        dragX = 0;
        dragY = 0;

        scheduleAutoHide();

        if (NativeLibrary.isVMPaused())
            NativeLibrary.pauseVM(false);
    }

    /**
     * True when the pointer drives an axis, the DPad or the analog pointer. Buttons are not
     * checked here; they are tracked through pointerMap instead.
     */
    public final boolean isPointerAssigned(int pointerId)
    {
        for (TouchscreenControllerAxisView view : axes)
        {
            if (view.getPointerId() == pointerId)
                return true;
        }

        if (dpad != null && dpad.getPointerId() == pointerId)
            return true;

        return pointerId == analogPointerId;
    }

    /**
     * Returns the bind index of the first entry whose name matches exactly. It returns -1 when
     * bindings is null or nothing matches, and callers treat any negative result as unbound.
     */
    public final int getBindIndexByName(String name)
    {
        if (bindings == null)
            return -1;

        for (int i = 0; i < bindings.length; i++)
        {
            if (bindings[i].getName().equals(name))
                return bindings[i].getBindIndex();
        }

        return -1;
    }

    /**
     * Registers the DPad even when no direction binds, so it still takes part in transforms,
     * dialogs and hit tests. In that case the method returns false and leaves its port and bind
     * indices untouched.
     */
    public final boolean bindDPad(View v)
    {
        TouchscreenControllerDPadView view = v.findViewById(R.id.controller_dpad);
        if (view == null)
            return false;
        view.setConfigName("DPad");
        view.setDefaultVisibility(true);
        view.setHapticFeedback(hapticEnabled);

        dpad = view;

        final int bindLeft = getBindIndexByName("Left");
        final int bindRight = getBindIndexByName("Right");
        final int bindUp = getBindIndexByName("Up");
        final int bindDown = getBindIndexByName("Down");

        // Binding goes ahead if at least one direction exists; each missing direction stores -1 in
        // its slot.
        if (bindLeft < 0 && bindRight < 0 && bindUp < 0 && bindDown < 0)
            return false;

        view.port = padIndex;

        // Direction slots: 0 up, 1 right, 2 down, 3 left
        view.bindIndices[0] = bindUp;
        view.bindIndices[1] = bindRight;
        view.bindIndices[2] = bindDown;
        view.bindIndices[3] = bindLeft;

        return true;
    }

    /**
     * Looks up Left, Right, Up and Down with the given prefix, so suffix "L" gives LLeft, LRight,
     * LUp and LDown. It returns false when the view is absent or none of the four exist; the view
     * then stays registered but its port and bind fields are untouched. The isDPad flag is copied
     * to invert.
     */
    public final boolean bindAxis(View v, int id, String name, String suffix, boolean isDPad)
    {
        TouchscreenControllerAxisView view = v.findViewById(id);
        if (view == null)
            return false;
        view.setConfigName(name);
        view.setDefaultVisibility(true);

        // The left stick's fallback binds the same view a second time.
        if (!axes.contains(view))
            axes.add(view);

        final int bindLeft = getBindIndexByName(suffix + "Left");
        final int bindRight = getBindIndexByName(suffix + "Right");
        final int bindUp = getBindIndexByName(suffix + "Up");
        final int bindDown = getBindIndexByName(suffix + "Down");

        if (bindLeft < 0 && bindRight < 0 && bindUp < 0 && bindDown < 0)
            return false;

        view.port = padIndex;

        view.bindLeft = bindLeft;
        view.bindRight = bindRight;
        view.bindUp = bindUp;
        view.bindDown = bindDown;

        view.invert = isDPad;

        return true;
    }

    /**
     * The view is registered and shown according to its default even when bindName is not in the
     * bind table. In that case the method only logs an error and leaves the view's port and bind
     * index as they were.
     */
    public final void bindButton(View v, int id, String name, String bindName, boolean defaultVisibility, boolean glidable)
    {
        TouchscreenControllerButtonView view = v.findViewById(id);
        if (view == null)
            return;
        view.setConfigName(name);
        view.setDefaultVisibility(defaultVisibility);
        view.setIsGlidable(glidable);
        buttons.add(view);

        final int bindIndex = getBindIndexByName(bindName);
        if (bindIndex >= 0)
        {
            view.port = padIndex;
            view.bindIndex = bindIndex;
            view.setHapticFeedback(hapticEnabled);
        }
        else
        {
            Log.e("TouchscreenController", FileHelper.format("Unknown button name '%s' for '%s'", bindName, padId));
        }
    }

    /**
     * Macros skip the bind table: Macro3, with index 2, gets bind index 1002. Macro buttons start
     * hidden and are never glidable.
     */
    public final void bindMacroButton(View v, int id, String name, int index)
    {
        TouchscreenControllerButtonView view = v.findViewById(id);
        if (view == null)
            return;
        view.setConfigName(name);
        view.setDefaultVisibility(false);

        view.port = padIndex;
        // Macro bind indices start at 1000
        view.bindIndex = 1000 + index;

        view.setHapticFeedback(hapticEnabled);
        view.setIsGlidable(false);

        buttons.add(view);
    }

    /**
     * Hotkey buttons carry a HotkeyType instead of a port and bind index, and they are never
     * glidable.
     */
    public final void bindHotkeyButton(View v, int id, String name, TouchscreenControllerButtonView.HotkeyType hotkey, boolean defaultVisibility)
    {
        TouchscreenControllerButtonView view = v.findViewById(id);
        if (view == null)
            return;
        view.setConfigName(name);
        view.setDefaultVisibility(defaultVisibility);

        view.setHotkey(hotkey);

        view.setHapticFeedback(hapticEnabled);
        view.setIsGlidable(false);

        buttons.add(view);
    }

    /**
     * Binds the same seven hotkeys for both load methods. Only AnalogToggle and OpenPauseMenu are
     * visible by default, and views missing from the inflated layout are skipped by
     * bindHotkeyButton.
     */
    public final void addHotkeyButtons()
    {
        this.bindHotkeyButton(layoutView, R.id.controller_button_toggle_speed_limit, "ToggleFastForward", TouchscreenControllerButtonView.HotkeyType.TOGGLE_SPEED_LIMIT, false);
        this.bindHotkeyButton(layoutView, R.id.controller_button_toggle_turbo, "ToggleTurbo", TouchscreenControllerButtonView.HotkeyType.TOGGLE_TURBO, false);
        this.bindHotkeyButton(layoutView, R.id.controller_button_toggle_slowmo, "ToggleSlowmo", TouchscreenControllerButtonView.HotkeyType.TOGGLE_SLOWMO, false);
        this.bindHotkeyButton(layoutView, R.id.controller_button_analog, "AnalogToggle", TouchscreenControllerButtonView.HotkeyType.ANALOG_TOGGLE, true);
        this.bindHotkeyButton(layoutView, R.id.controller_button_pause, "OpenPauseMenu", TouchscreenControllerButtonView.HotkeyType.OPEN_PAUSE_MENU, true);
        this.bindHotkeyButton(layoutView, R.id.controller_button_quick_load, "QuickLoad", TouchscreenControllerButtonView.HotkeyType.QUICK_LOAD, false);
        this.bindHotkeyButton(layoutView, R.id.controller_button_quick_save, "QuickSave", TouchscreenControllerButtonView.HotkeyType.QUICK_SAVE, false);
    }

    /**
     * Reads translation, scale and visibility for every registered control from the activity's
     * settings under the current layoutType and orientation. The defaults are 0, 0, scale 1 and
     * the view's default visibility, and one scale key drives both axes. Hidden controls use
     * INVISIBLE, so they keep their place in the layout. Toggle state is read only for buttons,
     * and its key has no orientation part.
     */
    public final void updateViewTransforms()
    {
        for (TouchscreenControllerButtonView view : buttons)
        {
            view.setTranslationX(activity.getFloatSetting(xTranslationKey(layoutType, view.getConfigName(), orientation), 0.0f));
            view.setTranslationY(activity.getFloatSetting(yTranslationKey(layoutType, view.getConfigName(), orientation), 0.0f));
            view.setScaleX(activity.getFloatSetting(scaleKey(layoutType, view.getConfigName(), orientation), 1.0f));
            view.setScaleY(activity.getFloatSetting(scaleKey(layoutType, view.getConfigName(), orientation), 1.0f));

            final boolean visible = activity.getBoolSetting(visibleKey(layoutType, view.getConfigName(), orientation), view.getDefaultVisibility());
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            view.setToggle(activity.getBoolSetting(toggleKey(layoutType, view.getConfigName()), false));
        }

        for (TouchscreenControllerAxisView view : axes)
        {
            view.setTranslationX(activity.getFloatSetting(xTranslationKey(layoutType, view.getConfigName(), orientation), 0.0f));
            view.setTranslationY(activity.getFloatSetting(yTranslationKey(layoutType, view.getConfigName(), orientation), 0.0f));
            view.setScaleX(activity.getFloatSetting(scaleKey(layoutType, view.getConfigName(), orientation), 1.0f));
            view.setScaleY(activity.getFloatSetting(scaleKey(layoutType, view.getConfigName(), orientation), 1.0f));

            final boolean visible = activity.getBoolSetting(visibleKey(layoutType, view.getConfigName(), orientation), view.getDefaultVisibility());
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        if (dpad != null)
        {
            dpad.setTranslationX(activity.getFloatSetting(xTranslationKey(layoutType, dpad.getConfigName(), orientation), 0.0f));
            dpad.setTranslationY(activity.getFloatSetting(yTranslationKey(layoutType, dpad.getConfigName(), orientation), 0.0f));
            dpad.setScaleX(activity.getFloatSetting(scaleKey(layoutType, dpad.getConfigName(), orientation), 1.0f));
            dpad.setScaleY(activity.getFloatSetting(scaleKey(layoutType, dpad.getConfigName(), orientation), 1.0f));

            final boolean visible = activity.getBoolSetting(visibleKey(layoutType, dpad.getConfigName(), orientation), dpad.getDefaultVisibility());
            dpad.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * The fields are set before any binding, because the bind methods read padIndex, hapticEnabled
     * and bindings, and updateViewTransforms reads layoutType and orientation. Opacity defaults to
     * 75 and auto-hide to 0 seconds. For "none" or an unknown type the method returns right after
     * clearing views, so no opacity is applied and no hide is scheduled.
     */
    public final void loadLayout(EmulationActivity activity, int padIndex, String padId, String layoutType, boolean hapticEnabled, boolean glidable, boolean exclusiveTouch)
    {
        this.activity = activity;
        this.padIndex = padIndex;
        this.padId = padId;
        this.bindings = NativeLibrary.getPadBinds(padId, true);

        this.layoutType = layoutType;
        this.hapticEnabled = hapticEnabled;
        this.orientation = getOrientationString();

        this.exclusiveTouch = exclusiveTouch;

        opacity = this.activity.getIntSetting("TouchscreenController/Opacity", 75);
        autoHideTime = this.activity.getIntSetting("TouchscreenController/AutoHideTime", 0);
        // This runs before removeAllViews so exitEditMode can still detach the overlay.
        if (editMode != 1)
            exitEditMode();

        // Without this step the registries would still hold views from the previous layout after
        // removeAllViews detaches them.
        this.buttons.clear();
        this.axes.clear();
        this.dpad = null;
        this.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        switch (layoutType)
        {
            case "none":
                layoutView = null;
                break;
            case "digital":
                layoutView = inflater.inflate(R.layout.layout_touchscreen_controller_digital, this, true);
                break;
            case "analog_stick":
                layoutView = inflater.inflate(R.layout.layout_touchscreen_controller_analog_stick, this, true);
                break;
            case "analog_sticks":
                layoutView = inflater.inflate(R.layout.layout_touchscreen_controller_analog_sticks, this, true);
                break;
            default:
                layoutView = null;
                break;
        }

        if (layoutView == null)
            return;
        // Touches on the inflated layout go to a ControllerTouchListener built with this
        // controller.
        layoutView.setOnTouchListener(new ControllerTouchListener(this));

        // Dpad
        {
            bindDPad(layoutView);
        }

        // Shoulder, system and face buttons
        {
            // Ordinary buttons take the caller's glidable flag. The config name selects the
            // setting keys, while the bind name is looked up in the pad's bind table.
            bindButton(layoutView, R.id.controller_button_l1, "L1Button", "L1", true, glidable);
            bindButton(layoutView, R.id.controller_button_l2, "L2Button", "L2", true, glidable);
            bindButton(layoutView, R.id.controller_button_select, "SelectButton", "Select", true, glidable);
            bindButton(layoutView, R.id.controller_button_start, "StartButton", "Start", true, glidable);
            bindButton(layoutView, R.id.controller_button_triangle, "TriangleButton", "Triangle", true, glidable);
            bindButton(layoutView, R.id.controller_button_circle, "CircleButton", "Circle", true, glidable);
            bindButton(layoutView, R.id.controller_button_cross, "CrossButton", "Cross", true, glidable);
            bindButton(layoutView, R.id.controller_button_square, "SquareButton", "Square", true, glidable);
            bindButton(layoutView, R.id.controller_button_r1, "R1Button", "R1", true, glidable);
            bindButton(layoutView, R.id.controller_button_r2, "R2Button", "R2", true, glidable);
        }
        // Stick clicks and pressure, hidden by default
        {
            bindButton(layoutView, R.id.controller_button_l3, "L3Button", "L3", false, glidable);
            bindButton(layoutView, R.id.controller_button_r3, "R3Button", "R3", false, glidable);
            bindButton(layoutView, R.id.controller_button_pressure, "PressureButton", "Pressure", false, glidable);
        }

        // Analog Sticks
        if (!bindAxis(layoutView, R.id.controller_axis_left, "LeftAxis", "L", true))
            bindAxis(layoutView, R.id.controller_axis_left, "LeftAxis", "", false);
        // The left stick first tries L-prefixed binds with invert set, then unprefixed binds with
        // invert cleared. The right stick has only the R attempt, so without R binds it stays
        // registered but unbound.
        bindAxis(layoutView, R.id.controller_axis_right, "RightAxis", "R", true);

        // Macros
        {
            this.bindMacroButton(layoutView, R.id.controller_button_m1, "Macro1", 0);
            this.bindMacroButton(layoutView, R.id.controller_button_m2, "Macro2", 1);
            this.bindMacroButton(layoutView, R.id.controller_button_m3, "Macro3", 2);
            this.bindMacroButton(layoutView, R.id.controller_button_m4, "Macro4", 3);
        }

        // Hotkey Buttons
        {
            this.addHotkeyButtons();
        }

        // Runs after all binding because updateViewTransforms walks the registries just filled.
        this.updateViewTransforms();
        this.applyOpacity(false);

        this.requestLayout();
        this.scheduleAutoHide();
    }

    /**
     * Follows the same flow as loadLayout for a USB device, taking bindings from the device's bind
     * table. The port is encoded as -1 - usbIndex, so index 0 maps to -1 and 1 maps to -2, always
     * negative.
     */
    public final void loadUsbLayout(EmulationActivity activity, int usbIndex, String usbDeviceId, int bindingDeviceIndex, String layoutType, boolean hapticEnabled, boolean glidable, boolean exclusiveTouch)
    {
        this.activity = activity;
        this.padIndex = (-1 - usbIndex);
        this.padId = usbDeviceId;
        this.bindings = NativeLibrary.getUSBDeviceBinds(usbDeviceId, bindingDeviceIndex, true);

        this.layoutType = layoutType;
        this.hapticEnabled = hapticEnabled;
        this.orientation = getOrientationString();

        this.exclusiveTouch = exclusiveTouch;

        opacity = this.activity.getIntSetting("TouchscreenController/Opacity", 75);
        autoHideTime = this.activity.getIntSetting("TouchscreenController/AutoHideTime", 0);
        if (editMode != 1)
            exitEditMode();

        this.buttons.clear();
        this.axes.clear();
        this.dpad = null;
        this.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Only lightgun inflates a view here; the pad layout types fall to default and leave no
        // controls.
        switch (layoutType)
        {
            case "none":
                layoutView = null;
                break;
            case "lightgun":
                layoutView = inflater.inflate(R.layout.layout_touchscreen_controller_lightgun, this, true);
                break;
            default:
                layoutView = null;
                break;
        }

        if (layoutView == null)
            return;
        // This layout uses ControllerTouchDelegate rather than ControllerTouchListener.
        layoutView.setOnTouchListener(new ControllerTouchDelegate(this));

        // Dpad
        {
            bindDPad(layoutView);
        }

        // Lightgun Buttons
        {
            bindButton(layoutView, R.id.controller_button_select, "SelectButton", "Select", true, glidable);
            bindButton(layoutView, R.id.controller_button_start, "StartButton", "Start", true, glidable);
            // Lightgun buttons reuse face-button config names, so their saved positions and
            // visibility share those key names under the lightgun layout type. The bind names A,
            // B, C and Recalibrate come from the device's table.
            bindButton(layoutView, R.id.controller_button_a, "TriangleButton", "A", true, glidable);
            bindButton(layoutView, R.id.controller_button_b, "CircleButton", "B", true, glidable);
            bindButton(layoutView, R.id.controller_button_c, "CrossButton", "C", true, glidable);
            bindButton(layoutView, R.id.controller_button_calibration, "SquareButton", "Recalibrate", true, glidable);
        }

        // Hotkey Buttons
        {
            this.addHotkeyButtons();
        }

        this.updateViewTransforms();
        this.applyOpacity(false);

        this.requestLayout();
        this.scheduleAutoHide();
    }

    /**
     * Builds a multi-choice list of every registered control, checked when the control is
     * currently VISIBLE. Positions run buttons, then axes, then the DPad, and any code that turns
     * a clicked position back into a view must use the same order. The builder is returned without
     * being shown.
     */
    public final AlertDialog.Builder createButtonSelectionDialog(Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // One extra slot is counted only when a DPad exists, which keeps the final dpad write in
        // bounds.
        CharSequence[] items = new CharSequence[buttons.size() + axes.size() + (dpad != null ? 1 : 0)];
        boolean[] selectedItems = new boolean[buttons.size() + axes.size() + (dpad != null ? 1 : 0)];

        int i = 0;
        for (TouchscreenControllerButtonView view : buttons)
        {
            items[i] = view.getConfigName();
            selectedItems[i] = (view.getVisibility() == View.VISIBLE);
            i++;
        }

        for (TouchscreenControllerAxisView view : axes)
        {
            items[i] = view.getConfigName();
            selectedItems[i] = (view.getVisibility() == View.VISIBLE);
            i++;
        }

        if (dpad != null)
        {
            items[i] = dpad.getConfigName();
            selectedItems[i] = (dpad.getVisibility() == View.VISIBLE);
        }

        builder.setTitle(R.string.dialog_touchscreen_controller_buttons);
        builder.setMultiChoiceItems(items, selectedItems, new AxisVisibilityListener(this));
        builder.setNegativeButton(R.string.dialog_done, SimpleDismissClickListener.FIRST_INSTANCE);

        return builder;
    }

    /**
     * Handles one drag at a time. It returns true for down, up and move so the gesture keeps
     * arriving, and false for any other action.
     */
    public boolean handleEditDrag(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A finger going down while a drag is already active is ignored.
                if (draggedView != null)
                    break;
                // Controls are hit-tested in registry order, and the first whose hit rect contains
                // the finger wins. The start position is snapped so later moves come in whole grid
                // steps. A touch on empty space still returns true but starts no drag.
                Rect hitRect = new Rect();
                float x = event.getX();
                float y = event.getY();
                for (TouchscreenControllerButtonView view : buttons) {
                    view.getHitRect(hitRect);
                    if (hitRect.contains((int)x, (int)y)) {
                        draggedView = view;
                        draggedName = view.getConfigName();
                        dragX = snapToGrid(x);
                        dragY = snapToGrid(y);
                        dragScale = view.getScaleX();
                        return true;
                    }
                }

                for (TouchscreenControllerAxisView view : axes) {
                    view.getHitRect(hitRect);
                    if (hitRect.contains((int)x, (int)y)) {
                        draggedView = view;
                        draggedName = view.getConfigName();
                        dragX = snapToGrid(x);
                        dragY = snapToGrid(y);
                        dragScale = view.getScaleX();
                        return true;
                    }
                }

                if (dpad != null) {
                    dpad.getHitRect(hitRect);
                    if (hitRect.contains((int)x, (int)y)) {
                        draggedView = dpad;
                        draggedName = dpad.getConfigName();
                        dragX = snapToGrid(x);
                        dragY = snapToGrid(y);
                        dragScale = dpad.getScaleX();
                    }
                }
                return true;

            // Saves the final translation and scale under the current layout and orientation, to
            // the active settings file if there is one or else committed to the default
            // SharedPreferences, then clears the drag state.
            case MotionEvent.ACTION_UP:
                if (draggedView == null)
                    return true;
                if (activity.activeSettings != null) {
                    activity.activeSettings.putFloat(xTranslationKey(layoutType, draggedName, orientation), draggedView.getTranslationX());
                    activity.activeSettings.putFloat(yTranslationKey(layoutType, draggedName, orientation), draggedView.getTranslationY());
                    activity.activeSettings.putFloat(scaleKey(layoutType, draggedName, orientation), draggedView.getScaleX());
                } else {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                    editor.putFloat(xTranslationKey(layoutType, draggedName, orientation), draggedView.getTranslationX());
                    editor.putFloat(yTranslationKey(layoutType, draggedName, orientation), draggedView.getTranslationY());
                    editor.putFloat(scaleKey(layoutType, draggedName, orientation), draggedView.getScaleX());
                    editor.commit();
                }
                draggedView = null;
                draggedName = null;
                dragX = 0;
                dragY = 0;
                dragScale = 0;
                return true;

            case MotionEvent.ACTION_MOVE:
                if (draggedView == null)
                    return true;

                float snappedX = snapToGrid(event.getX());
                float snappedY = snapToGrid(event.getY());

                // Translation shifts the view by the change between snapped positions, so it moves
                // in 20dp steps. setX adjusts translationX, which is the value ACTION_UP stores.
                if (editMode == 2) {
                    // Translation
                    float dx = snappedX - dragX;
                    float dy = snappedY - dragY;
                    dragX = snappedX;
                    dragY = snappedY;
                    float newX = draggedView.getX() + dx;
                    float newY = draggedView.getY() + dy;

                    draggedView.setX(newX);
                    draggedView.setY(newY);
                } else {
                    // Scale
                    float dx0 = dragX - draggedView.getX();
                    float dy0 = dragY - draggedView.getY();
                    float dx1 = snappedX - draggedView.getX();
                    float dy1 = snappedY - draggedView.getY();

                    // Each distance is the larger of the horizontal and vertical offsets from the
                    // view's top-left corner, measured once for the drag start and once for the
                    // current finger.
                    float scaleOrig = Math.max(Math.abs(dx0), Math.abs(dy0));
                    float scaleNew = Math.max(Math.abs(dx1), Math.abs(dy1));

                    final float gridSpacing = 50;
                    float metricValue = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, gridSpacing, getResources().getDisplayMetrics());

                    // scale dragScale by the Number of gridSpacings scaleNew is greater than scaleOrig
                    float newScaleMultiplier = (float)Math.round((scaleNew - scaleOrig) / metricValue / 0.1f) * 0.1f;
                    // Growth is counted in 50dp units rounded to tenths. At density 2.0 the unit
                    // is 100px, so with scaleOrig 100 and scaleNew 250 the multiplier is
                    // round(1.5/0.1)*0.1 = 1.5. A start scale of 1 then becomes 1*1.5+1 = 2.5, and
                    // moving back to the start gives multiplier 0 and restores dragScale.
                    float newScale = dragScale * newScaleMultiplier + dragScale;

                    // Clamp scale to .25x and 10x
                    newScale = Math.max(Math.min(newScale, 10.f), 0.25f);

                    // Both axes get the same clamped value, so a control keeps its aspect ratio.
                    draggedView.setScaleX(newScale);
                    draggedView.setScaleY(newScale);
                }

                // Redraws the view and relays out the parent so the new position or size shows
                // during the drag.
                draggedView.invalidate();
                layoutView.requestLayout();
                return true;
            default:
                return false;
        }
        // Reached only when ACTION_DOWN arrives during an active drag.
        return true;
    }

    /**
     * Runs only while an emulation thread exists and returns false otherwise. Hit tests use each
     * view's hit rect, which reflects its translation and scale. Buttons are handled first, then
     * axes, then the DPad, and every pass consults isPointerAssigned, so a finger held by an axis,
     * the DPad or the analog pointer cannot press a button.
     */
    public boolean handleTouchEvent(MotionEvent event)
    {
        if (!NativeLibrary.hasEmulationThread())
            return false;

        Rect viewRect = new Rect();

        int action = event.getActionMasked();
        // On ACTION_POINTER_UP the lifting finger is still in the event, so its index is skipped
        // in every loop below and its control can be released. For other actions, -1 matches no
        // index.
        int pointerIndex = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        int pointerCount = event.getPointerCount();

        // With exclusiveTouch, a new finger that hits no visible button, axis or DPad becomes
        // analogPointerId, and its position goes to NativeLibrary with code 1. Later moves send
        // code -1 and release sends code 0.
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) && exclusiveTouch)
        {
            // If they touch anywhere that's not a button, give them analog exclusively
            int pointerId = event.getPointerId(event.getActionIndex());
            final int currentX = (int) event.getX(event.getActionIndex());
            final int currentY = (int) event.getY(event.getActionIndex());
            
            // First check if they touched any button:
            boolean touchedButton = false;
            for (TouchscreenControllerButtonView view : buttons)
            {
                if (view.getVisibility() != View.VISIBLE)
                    continue;
                view.getHitRect(viewRect);
                if (viewRect.contains(currentX, currentY))
                {
                    touchedButton = true;
                    break;
                }
            }
            
            if (!touchedButton)
            {
                // If they didn't touch a button, check if they touched an axis:
                boolean touchedAxis = false;
                for (TouchscreenControllerAxisView view : axes)
                {
                    if (view.getVisibility() != View.VISIBLE)
                        continue;
                    
                    // Check for existing pointer-to-axis mapping
                    if (view.getPointerId() == pointerId)
                    {
                        touchedAxis = true;
                        break;
                    }
                    
                    // Check for geometric hit
                    view.getHitRect(viewRect);
                    if (viewRect.contains(currentX, currentY))
                    {
                        touchedAxis = true;
                        break;
                    }
                }
                
                // If they touched a dpad, check that too:
                boolean touchedDPad = false;
                if (!touchedAxis && dpad != null)
                {
                    if (dpad.getVisibility() == View.VISIBLE)
                    {
                        dpad.getHitRect(viewRect);
                        if (dpad.getPointerId() == pointerId || viewRect.contains(currentX, currentY))
                            touchedDPad = true;
                    }
                }
            
                
                // Give them exclusive analog control:
                if (!touchedAxis && !touchedDPad)
                {
                    // A second such finger overwrites the first, because only one analog pointer
                    // is tracked.
                    analogPointerId = pointerId;
                    NativeLibrary.handlePointerEvent(1, event.getX(event.getActionIndex()), event.getY(event.getActionIndex()));
                }
            }
        }
        

        // Loop through each button and check if the event hit it
        for (TouchscreenControllerButtonView view : buttons)
        {
            if (view.getVisibility() != View.VISIBLE)
                continue;
            view.getHitRect(viewRect);

            boolean pressed = false;

            // A button counts as pressed by the first non-lifting pointer inside its hit rect that
            // no axis, DPad or analog pointer owns. Once one pointer presses it, the rest are not
            // checked.
            for (int i = 0; i < pointerCount; i++)
            {
                if (i == pointerIndex)
                    continue;
                if (viewRect.contains((int) event.getX(i), (int) event.getY(i)))
                {
                    int id = event.getPointerId(i);

                    // Check if pointer is already assigned to another view
                    // Avoids the case where you move your finger onto another button
                    // And then both become pressed
                    if (isPointerAssigned(id))
                        continue;

                    // Consume the view as having been pressed
                    pressed = true;
                    view.setPressed(true);

                    // Assign pointer
                    if (!pointerMap.containsKey(id) && !pointerMap.containsValue(view))
                    {
                        // A pointer is mapped only once, and a view is held by at most one
                        // mapping. A glidable button becomes the mapped value, which keeps it
                        // pressed while that finger stays down even after sliding off. A
                        // non-glidable one maps to null, so it releases as soon as no finger is
                        // inside it.
                        if (view.getIsGlidable())
                            pointerMap.put(id, view);
                        else // Don't allow non glidable buttons to be pressed if the finger was already down when it moved onto it
                            pointerMap.put(id, null);
                    }
                    break;
                }
            }

            // Make sure that this is not a pointer we've assigned to another view
            if (!pressed && !pointerMap.containsValue(view))
                view.setPressed(false);
        }

        // Analog sticks
        for (TouchscreenControllerAxisView view : axes)
        {
            if (view.getVisibility() != View.VISIBLE)
                continue;
            view.getHitRect(viewRect);

            // At most one pointer drives an axis per event: a new touch inside its rect while the
            // axis is free, or the pointer already holding it, which keeps control even outside
            // the rect.
            boolean consume = false;

            for (int i = 0; i < pointerCount; i++)
            {
                if (i == pointerIndex)
                    continue;
                final int id = event.getPointerId(i);
                final int currentX = (int) event.getX(i);
                final int currentY = (int) event.getY(i);

                // Check if pointer is already assigned to another view
                // Avoids the case where you move your finger onto another button
                // And then both become pressed
                if (view.getPointerId() != id && isPointerAssigned(id))
                    continue;

                // Take a new touch inside the view, or keep following the pointer that already holds it
                if (!((viewRect.contains(currentX, currentY) && !view.pressed) ||
                        (view.pressed && view.getPointerId() == id)))
                    continue;

                // Consume the view as having been touched
                consume = true;

                // Calculate logical axis values
                final float maxValue = 1.1f;

                // Offsets are measured from the view centre in unscaled pixels. Dividing by scale
                // undoes the scaling in the hit rect, and getWidth()/2 is integer division.
                float relativeX = currentX - viewRect.left;
                float relativeY = currentY - viewRect.top;
                float x = (relativeX / view.getScaleX()) - view.getWidth() / 2;
                float y = (relativeY / view.getScaleY()) - view.getHeight() / 2;

                final float maxMagnitude = Math.max(Math.abs(x), Math.abs(y));
                final float angle = (float) Math.atan2(y, x);
                final float basisMagnitude = Math.min((view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 2, (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 2);

                // Magnitude is the larger absolute component relative to the padded half-size,
                // capped at 1, and it is then split by the touch angle. For a 200px view with 20px
                // padding per side at scale 1, the basis is 80. A touch 80px right of centre gives
                // magnitude 1 and clampedX 1, and one at (40, 40) gives 0.5 and about 0.354 on
                // each axis.
                final float clampedMagnitude = Math.min(maxMagnitude / basisMagnitude, 1);

                final float clampedX = clampedMagnitude * (float) Math.cos(angle);
                final float clampedY = clampedMagnitude * (float) Math.sin(angle);

                // offsetX and offsetY hold the clamped position in pixels, truncated to int.
                view.offsetX = (int) (clampedX * basisMagnitude);
                view.offsetY = (int) (clampedY * basisMagnitude);

                // Computed before the fields are overwritten; only a change triggers invalidate
                // and applyBindings.
                boolean changed = (id != view.pointerId || !view.pressed || clampedX != view.valueX || clampedY != view.valueY);

                // Assign pointer
                view.pointerId = id;

                view.pressed = true;

                // Stored values are scaled by 1.1 and then clamped to -1..1, so full deflection is
                // reached before the rim. clampedX 0.95 gives 1.045, stored as 1, while 0.5 gives
                // 0.55.
                view.valueX = clampedX * maxValue;
                if (view.valueX < -1)
                    view.valueX = -1;
                else if (view.valueX > 1)
                    view.valueX = 1;

                view.valueY = clampedY * maxValue;
                if (view.valueY < -1)
                    view.valueY = -1;
                else if (view.valueY > 1)
                    view.valueY = 1;

                if (changed)
                {
                    view.invalidate();
                    view.applyBindings();
                }

                // Register the pointer in the map, but with no view
                // Now the pointer is registers as assigned and can't be used to move to another view
                // But no view is updated when it is released here
                // This fixes a scenario where view A and B are side by side
                // And clicking at the boundry between A and B triggers both
                // This will ensure that only one of them was ever clicked
                pointerMap.put(id, null);
                break;
            }

            // An axis with no qualifying pointer in this event is reset.
            if (!consume)
                view.resetAxis();
        }

        if (dpad != null)
        {
            if (dpad.getVisibility() == View.VISIBLE)
            {
                dpad.getHitRect(viewRect);
                // Unlike the axis loop there is no break here. Once the first qualifying pointer
                // sets pressed, later pointers in the same event qualify only if they are that
                // same pointer.
                boolean consume = false;

                for (int i = 0; i < pointerCount; i++)
                {
                    if (i == pointerIndex)
                        continue;
                    final int id = event.getPointerId(i);
                    final int currentX = (int) event.getX(i);
                    final int currentY = (int) event.getY(i);

                    // Take a new touch inside the view, or keep following the pointer that already holds it
                    if (!((viewRect.contains(currentX, currentY) && !dpad.pressed) ||
                            (dpad.pressed && dpad.getPointerId() == id)))
                    {
                        continue;
                    }

                    // Check if pointer is already assigned to another view
                    // Avoids the case where you move your finger onto another button
                    // And then both become pressed
                    if (dpad.getPointerId() != id && isPointerAssigned(id))
                        continue;

                    // Consume the view as having been pressed
                    consume = true;

                    // valueX and valueY hold the touch in the DPad's unscaled pixels: a touch 60px
                    // into a DPad at scale 2 gives 30. Both are set before applyValues is called.
                    int relativeX = currentX - viewRect.left;
                    int relativeY = currentY - viewRect.top;
                    int scaledX = (int) ((float) relativeX / dpad.getScaleX());
                    int scaledY = (int) ((float) relativeY / dpad.getScaleY());

                    boolean changed = (id != dpad.pointerId || !dpad.pressed || scaledX != dpad.valueX || scaledY != dpad.valueY);

                    dpad.pointerId = id;
                    dpad.valueX = scaledX;
                    dpad.valueY = scaledY;

                    dpad.pressed = true;

                    if (changed)
                    {
                        dpad.applyValues();
                        dpad.invalidate();
                    }
                }

                // With no qualifying pointer, the DPad is reset.
                if (!consume)
                    dpad.reset();
            }
        }

        // Move events forward the analog pointer's current position with code -1. findPointerIndex
        // returns -1 when that finger is no longer in the event, and then nothing is sent.
        if (action == MotionEvent.ACTION_MOVE && analogPointerId >= 0)
        {
            final int index = event.findPointerIndex(analogPointerId);
            if (index >= 0)
                NativeLibrary.handlePointerEvent(-1, event.getX(index), event.getY(index));
        }

        // Returns true whenever emulation is running, even when no control was hit.
        return true;
    }


    /**
     * Returns the layout type passed to the last load call.
     */
    public String getViewType()
    {
        return this.layoutType;
    }

    /**
     * Entry point for controller touches. Pointer bookkeeping happens here before handleTouchEvent
     * runs: a new id drops any stale mapping, a lifted id loses its own, and the analog pointer is
     * released with code 0. Auto-hide is paused while fingers are down and rescheduled only when
     * the last finger lifts or the gesture is cancelled.
     */
    public boolean handleTouch(MotionEvent event)
    {
        switch (event.getActionMasked())
        {
            // Keep track of new pointers
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                final int id = event.getPointerId(event.getActionIndex());
                if (pointerMap.containsKey(id))
                    pointerMap.remove(id);
                // isInEditMode is the View method that reports layout-editor preview, not this
                // class's editMode field. The first finger down calls showControls, and extra
                // fingers only cancel the timer.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !isInEditMode())
                    showControls();
                else
                    cancelAutoHide();
                return handleTouchEvent(event);
            }

            // Keep track of removed pointers
            case MotionEvent.ACTION_POINTER_UP:
            {
                final int index = event.getActionIndex();
                final int id = event.getPointerId(index);

                // Sent before the id is cleared, so later move events no longer forward this
                // finger.
                if (id == analogPointerId) {
                    // Pass the touchscreen coordinates to NativeLibrary
                    NativeLibrary.handlePointerEvent(0, event.getX(index), event.getY(index));
                    analogPointerId = -1;
                }

                // Removed before handleTouchEvent runs, so a glidable button held by this finger
                // is released in that pass.
                if (pointerMap.containsKey(id))
                    pointerMap.remove(id);

                cancelAutoHide();
                return handleTouchEvent(event);
            }

            case MotionEvent.ACTION_MOVE:
                cancelAutoHide();
                return handleTouchEvent(event);

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                // With no emulation thread, this returns false without resetting anything.
                if (!NativeLibrary.hasEmulationThread())
                    return false;
                // Last finger up, or the gesture cancelled: every mapping is dropped and every view
                // released, whatever it was hit by.
                pointerMap.clear();

                for (TouchscreenControllerButtonView view : buttons)
                    view.setPressed(false);
                for (TouchscreenControllerAxisView view : axes)
                    view.resetAxis();
                if (dpad != null)
                    dpad.reset();

                // For ACTION_UP the action index is 0, the only finger remaining.
                final int index = event.getActionIndex();
                final int id = event.getPointerId(index);
                if (id == analogPointerId) {
                    // Pass the touchscreen coordinates to NativeLibrary
                    NativeLibrary.handlePointerEvent(0, event.getX(index), event.getY(index));
                    analogPointerId = -1;
                }

                // The timer restarts only here; moves and extra fingers cancel it.
                if (!isInEditMode())
                    scheduleAutoHide();

                return true;
            }
        }

        // Any other action returns false and leaves pressed state and pointerMap unchanged.
        return false;
    }

    /**
     * Saves visibility under the current layout and orientation without changing the view;
     * updateViewTransforms picks it up on its next call. Storage follows the same
     * active-file-or-SharedPreferences rule as setOpacity.
     */
    public final void setVisibilityPref(String name, boolean visible)
    {
        SharedPreferences.Editor editor = null;
        if (activity.activeSettings == null)
            editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        if (activity.activeSettings != null)
            activity.activeSettings.putBoolean(visibleKey(layoutType, name, orientation), visible);
        else
            editor.putBoolean(visibleKey(layoutType, name, orientation), visible);
        if (editor != null)
            editor.commit();
    }

    /**
     * Removes saved translation and scale for every registered control in the current layout and
     * orientation, leaving visibility and toggle keys in place. With an active settings file, the
     * views are then refreshed through updateViewTransforms, which falls back to 0, 0 and 1.
     * Otherwise the defaults are set on the views directly and the editor is committed once at the
     * end.
     */
    public final void resetToDefaults()
    {
        SharedPreferences.Editor editor = null;
        if (activity.activeSettings == null)
            editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        if (activity.activeSettings != null) {
            final FilePreferenceStore settings = activity.activeSettings;
            for (TouchscreenControllerButtonView view : buttons)
            {
                settings.remove(xTranslationKey(layoutType, view.getConfigName(), orientation));
                settings.remove(yTranslationKey(layoutType, view.getConfigName(), orientation));
                settings.remove(scaleKey(layoutType, view.getConfigName(), orientation));
            }

            for (TouchscreenControllerAxisView view : axes)
            {
                settings.remove(xTranslationKey(layoutType, view.getConfigName(), orientation));
                settings.remove(yTranslationKey(layoutType, view.getConfigName(), orientation));
                settings.remove(scaleKey(layoutType, view.getConfigName(), orientation));
            }

            if (dpad != null)
            {
                settings.remove(xTranslationKey(layoutType, dpad.getConfigName(), orientation));
                settings.remove(yTranslationKey(layoutType, dpad.getConfigName(), orientation));
                settings.remove(scaleKey(layoutType, dpad.getConfigName(), orientation));
            }

            updateViewTransforms();
        } else {
            for (TouchscreenControllerButtonView view : buttons)
            {
                editor.remove(xTranslationKey(layoutType, view.getConfigName(), orientation));
                editor.remove(yTranslationKey(layoutType, view.getConfigName(), orientation));
                editor.remove(scaleKey(layoutType, view.getConfigName(), orientation));

                view.setTranslationX(0);
                view.setTranslationY(0);
                view.setScaleX(1);
                view.setScaleY(1);
            }

            for (TouchscreenControllerAxisView view : axes)
            {
                editor.remove(xTranslationKey(layoutType, view.getConfigName(), orientation));
                editor.remove(yTranslationKey(layoutType, view.getConfigName(), orientation));
                editor.remove(scaleKey(layoutType, view.getConfigName(), orientation));

                view.setTranslationX(0);
                view.setTranslationY(0);
                view.setScaleX(1);
                view.setScaleY(1);
            }

            if (dpad != null)
            {
                editor.remove(xTranslationKey(layoutType, dpad.getConfigName(), orientation));
                editor.remove(yTranslationKey(layoutType, dpad.getConfigName(), orientation));
                editor.remove(scaleKey(layoutType, dpad.getConfigName(), orientation));

                dpad.setTranslationX(0);
                dpad.setTranslationY(0);
                dpad.setScaleX(1);
                dpad.setScaleY(1);
            }
            editor.commit();
        }
        this.requestLayout();
    }

    /**
     * Unlike the other keys, this one has no orientation part, so one toggle setting serves both
     * orientations.
     */
    public static String toggleKey(String layoutType, String name)
    {
        return FileHelper.format("TouchscreenController/%s/%sToggle", layoutType, name);
    }

    /**
     * The pattern puts the layout type in its own path segment, then joins name, orientation and
     * suffix, so a control keeps separate positions per layout and per orientation.
     */
    public static String xTranslationKey(String layoutType, String name, String orientation)
    {
        return FileHelper.format("TouchscreenController/%s/%s%sXTranslation", layoutType, name, orientation);
    }

    /**
     * Same layout as xTranslationKey, with a YTranslation suffix.
     */
    public static String yTranslationKey(String layoutType, String name, String orientation)
    {
        return FileHelper.format("TouchscreenController/%s/%s%sYTranslation", layoutType, name, orientation);
    }

    /**
     * Only one scale value is stored, and it is applied to both axes.
     */
    public static String scaleKey(String layoutType, String name, String orientation)
    {
        return FileHelper.format("TouchscreenController/%s/%s%sScale", layoutType, name, orientation);
    }

    /**
     * Read by updateViewTransforms, with the view's default visibility as fallback, and written by
     * setVisibilityPref.
     */
    public static String visibleKey(String layoutType, String name, String orientation)
    {
        return FileHelper.format("TouchscreenController/%s/%s%sVisible", layoutType, name, orientation);
    }

    /**
     * Any orientation other than portrait, including an undefined one, is reported as Landscape.
     */
    private String getOrientationString()
    {
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            return "Portrait";
        return "Landscape";
    }

    /**
     * Does nothing when the orientation string is unchanged. Otherwise it reloads every control's
     * transforms and visibility from the new orientation's keys, leaving drag state and pressed
     * controls as they are.
     */
    public final void updateOrientation()
    {
        final String newOrientation = getOrientationString();
        if (orientation != null && orientation.equals(newOrientation))
            return;

        Log.i("TouchscreenController", "New orientation: " + newOrientation);

        orientation = newOrientation;

        updateViewTransforms();
        requestLayout();
    }
}
