package xyz.calvevia.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.util.ArrayList;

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

	/** The connected controllers that are no part of the device itself. */
	public final ArrayList<InputDevice> externalControllers = new ArrayList<>();

	public EmulationSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void refreshInputDevices()
	{
		externalControllers.clear();
		for (int id : InputDevice.getDeviceIds())
		{
			final InputDevice device = InputDevice.getDevice(id);
			if (device != null && isGameDevice(device) && device.isExternal())
				externalControllers.add(device);
		}
	}

	public boolean hasExternalController()
	{
		return !externalControllers.isEmpty();
	}

	/** A controller's key goes to the core as "descriptor/Button<key code>", pressed 1 or released 0. */
	public boolean handleKeyEvent(KeyEvent event)
	{
		final InputDevice device = event.getDevice();
		if (!isControllerDevice(device) || !isControllerKeyEvent(event) || event.getRepeatCount() > 0
			|| (event.getAction() != KeyEvent.ACTION_DOWN && event.getAction() != KeyEvent.ACTION_UP))
			return false;
		NativeLibrary.setControllerInput(FileHelper.format("%s/Button%d", device.getDescriptor(), event.getKeyCode()),
			event.getAction() == KeyEvent.ACTION_DOWN ? 1.0f : 0.0f);
		return true;
	}

	/** Each axis of a gamepad's motion goes to the core as "descriptor/+Axis<n>" and "-Axis<n>". */
	public boolean handleMotionEvent(MotionEvent event)
	{
		final InputDevice device = event.getDevice();
		if (device == null || !isGameDevice(device) || event.getAction() != MotionEvent.ACTION_MOVE)
			return false;
		for (InputDevice.MotionRange range : device.getMotionRanges())
		{
			final float value = event.getAxisValue(range.getAxis());
			NativeLibrary.setControllerInput(FileHelper.format("%s/+Axis%d", device.getDescriptor(), range.getAxis()), Math.max(value, 0.0f));
			NativeLibrary.setControllerInput(FileHelper.format("%s/-Axis%d", device.getDescriptor(), range.getAxis()), Math.max(-value, 0.0f));
		}
		return true;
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
