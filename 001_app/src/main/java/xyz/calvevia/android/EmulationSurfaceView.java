package xyz.calvevia.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

/**
 * The surface the emulated picture is drawn on; it also tells which input devices and events are
 * controller input.
 */
public class EmulationSurfaceView extends SurfaceView
{
	/** The axes read from a virtual controller, which reports no motion ranges. */
	public static final int[] controllerAxes = {
		MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
		MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y,
	};

	public EmulationSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/** A gamepad, joystick, D-pad or keyboard. */
	public static boolean isControllerDevice(InputDevice device)
	{
		return device != null && (isGameDevice(device) || device.supportsSource(InputDevice.SOURCE_DPAD)
				|| device.supportsSource(InputDevice.SOURCE_KEYBOARD));
	}

	/** Keys that the system keeps for itself (back, home, volume, power) are not controller keys. */
	public static boolean isControllerKeyEvent(KeyEvent event)
	{
		switch (event.getKeyCode())
		{
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_HOME:
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_MUTE:
			case KeyEvent.KEYCODE_POWER:
				return false;
			default:
				return true;
		}
	}

	/** A gamepad or joystick. */
	public static boolean isGameDevice(InputDevice device)
	{
		return device.supportsSource(InputDevice.SOURCE_GAMEPAD) || device.supportsSource(InputDevice.SOURCE_JOYSTICK);
	}

	/** A real (not virtual) device, whose descriptor stays the same across connections. */
	public static boolean isBindableDevice(InputDevice device)
	{
		return !device.isVirtual();
	}

	public static boolean isSupportedDevice(InputDevice device)
	{
		return isControllerDevice(device) && isBindableDevice(device);
	}

	/** Automatic mapping needs a device with gamepad buttons or joystick axes. */
	public static boolean isMappableDevice(InputDevice device)
	{
		return isGameDevice(device);
	}
}
