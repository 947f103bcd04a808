package xyz.calvevia.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.widget.TextView;

/**
 * One on-screen button. The TouchscreenController presses and releases it; a pad button sends 1
 * or 0 to its bind on the core, a toggle button latches (each press flips it), and a hotkey button
 * runs its action on the press.
 */
public final class TouchscreenControllerButtonView extends TextView
{
	public enum HotkeyType
	{
		NONE, TOGGLE_SPEED_LIMIT, TOGGLE_TURBO, TOGGLE_SLOWMO, ANALOG_TOGGLE, OPEN_PAUSE_MENU, QUICK_LOAD, QUICK_SAVE
	}

	public String configName;
	public boolean defaultVisibility = true;
	public boolean isGlidable;
	public boolean hapticFeedback;
	public boolean toggle;
	/** A toggle button's latched state. */
	public boolean latched;
	public HotkeyType hotkey = HotkeyType.NONE;
	/** A negative port addresses USB device -port - 1; -1 binds nothing. */
	public int port = -1;
	public int bindIndex = -1;

	public TouchscreenControllerButtonView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public String getConfigName() { return configName; }
	public void setConfigName(String name) { configName = name; }
	public boolean getDefaultVisibility() { return defaultVisibility; }
	public void setDefaultVisibility(boolean visible) { defaultVisibility = visible; }
	public boolean getIsGlidable() { return isGlidable; }
	public void setIsGlidable(boolean glidable) { isGlidable = glidable; }
	public void setHapticFeedback(boolean enabled) { hapticFeedback = enabled; }
	public void setHotkey(HotkeyType type) { hotkey = type; }
	public boolean getToggle() { return toggle; }

	/** A button that stops being a toggle lets go of its latched press. */
	public void setToggle(boolean enabled)
	{
		toggle = enabled;
		if (!enabled && latched)
		{
			latched = false;
			sendValue(false);
		}
	}

	@Override
	public void setPressed(boolean pressed)
	{
		final boolean changed = pressed != isPressed();
		super.setPressed(pressed);
		setAlpha(pressed || latched ? 0.5f : 1.0f);
		if (!changed)
			return;
		if (pressed && hapticFeedback)
			performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		if (hotkey != HotkeyType.NONE)
		{
			if (pressed)
				runHotkey();
		}
		else if (!toggle)
			sendValue(pressed);
		else if (pressed)
		{
			latched = !latched;
			setAlpha(0.5f);
			sendValue(latched);
		}
	}

	public void sendValue(boolean pressed)
	{
		if (bindIndex < 0)
			return;
		if (port >= 0)
			NativeLibrary.setPadValue(port, bindIndex, pressed ? 1.0f : 0.0f);
		else
			NativeLibrary.setUSBDeviceBind(-port - 1, bindIndex, pressed ? 1.0f : 0.0f);
	}

	public void runHotkey()
	{
		final EmulationActivity activity = (EmulationActivity) getContext();
		switch (hotkey)
		{
			case TOGGLE_SPEED_LIMIT: NativeLibrary.toggleLimiterMode(3); break;
			case TOGGLE_TURBO: NativeLibrary.toggleLimiterMode(1); break;
			case TOGGLE_SLOWMO: NativeLibrary.toggleLimiterMode(2); break;
			case QUICK_LOAD: NativeLibrary.loadStateSlot(0); break;
			case QUICK_SAVE: NativeLibrary.saveStateSlot(0); break;
			case ANALOG_TOGGLE:
				// The layout is replaced after the touch that is being handled.
				activity.digitalPadFallback = !activity.digitalPadFallback;
				new Handler(Looper.getMainLooper()).post(activity::updateTouchscreenController);
				break;
			case OPEN_PAUSE_MENU:
				new Handler(Looper.getMainLooper()).post(activity::openPauseMenu);
				break;
			default:
				break;
		}
	}
}
