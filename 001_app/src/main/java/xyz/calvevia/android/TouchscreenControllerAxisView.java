/*
 * Draws an on-screen analog stick as a base image with a knob at three-fifths size, shifted from
 * the view's center by offsetX and offsetY, and forwards the stick position to native input. The
 * state fields are public, and only resetAxis and the constructor assign them here, so callers
 * fill in pressed, pointerId, the values and the offsets themselves. applyBindings turns valueX
 * and valueY into up to four directional values. It sends them to a USB device bind when port is
 * negative and to a pad otherwise. resetAxis returns the stick to rest, redraws it and sends the
 * resulting zeros.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public final class TouchscreenControllerAxisView extends View {
	public Drawable baseDrawable;
	public Drawable stickDrawable;

	public boolean pressed;
	/**
	 * -1 means no pointer is tracked. Both the constructor and resetAxis set it back to -1.
	 */
	public int pointerId;
	public float valueX, valueY;
	public int offsetX, offsetY;
	public boolean defaultVisibility;

	public String configName;
	public int port;
	/**
	 * Every bind starts at -1, and applyBindings skips any bind below 0, so a freshly built view
	 * sends nothing until these are set.
	 */
	public int bindUp, bindDown, bindLeft, bindRight;
	public boolean invert;

	public TouchscreenControllerAxisView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pressed = false;
		pointerId = -1;
		valueX = 0;
		valueY = 0;
		offsetX = 0;
		offsetY = 0;
		defaultVisibility = true;
		port = -1;
		bindUp = bindDown = bindLeft = bindRight = -1;
		invert = false;
		baseDrawable = getContext().getDrawable(R.drawable.ic_controller_analog_base);
		// Registering the view as the drawable callback lets each drawable request a redraw of
		// this view.
		baseDrawable.setCallback(this);
		stickDrawable = getContext().getDrawable(R.drawable.ic_controller_analog_stick);
		stickDrawable.setCallback(this);
	}

	public String getConfigName() {
		return configName;
	}

	@Override
	public final boolean isPressed() {
		return pressed;
	}

	public int getPointerId() {
		return pointerId;
	}

	public boolean getDefaultVisibility() {
		return defaultVisibility;
	}

	public void setConfigName(String name) {
		configName = name;
	}

	public void setPointerId(int id) {
		pointerId = id;
	}

	public void setDefaultVisibility(boolean visible) {
		defaultVisibility = visible;
	}

	public final void resetAxis() {
		// Returns early when the stick is already at rest, skipping a redraw and the native calls.
		// Only pressed and the two values are checked, not the offsets.
		if (!pressed && valueX == 0 && valueY == 0)
			return;

		pressed = false;
		valueX = 0;
		valueY = 0;
		offsetX = 0;
		offsetY = 0;
		pointerId = -1;
		invalidate();

		// With both values now zero, every bound direction is sent 0, which releases it on the
		// native side.
		applyBindings();
	}

	public final void applyBindings() {
		if (port < 0) // negative ports address USB devices
		{
			// Negative ports map to zero-based USB indices: -1 gives 0 and -2 gives 1.
			int portid = -port - 1;

			// Each direction drives its own bind: the analog value when invert is set, otherwise 1.0f past the 0.33f threshold.
			if (bindLeft >= 0)
				NativeLibrary.setUSBDeviceBind(portid, bindLeft, invert ? -Math.min(valueX, 0.0f) : (valueX <= -0.33f ? 1.0f : 0.0f));
			if (bindRight >= 0)
				NativeLibrary.setUSBDeviceBind(portid, bindRight, invert ? Math.max(valueX, 0.0f) : (valueX >= 0.33f ? 1.0f : 0.0f));
			if (bindUp >= 0)
				NativeLibrary.setUSBDeviceBind(portid, bindUp, invert ? -Math.min(valueY, 0.0f) : (valueY <= -0.33f ? 1.0f : 0.0f));
			if (bindDown >= 0)
				NativeLibrary.setUSBDeviceBind(portid, bindDown, invert ? (Math.max(valueY, 0.0f)) : (valueY >= 0.33f ? 1.0f : 0.0f));
		} else {
			// Same per-direction mapping as the USB branch, sent to the pad on port.
			if (bindLeft >= 0)
				NativeLibrary.setPadValue(port, bindLeft, invert ? -Math.min(valueX, 0.0f) : (valueX <= -0.33f ? 1.0f : 0.0f));
			if (bindRight >= 0)
				NativeLibrary.setPadValue(port, bindRight, invert ? Math.max(valueX, 0.0f) : (valueX >= 0.33f ? 1.0f : 0.0f));
			if (bindUp >= 0)
				NativeLibrary.setPadValue(port, bindUp, invert ? -Math.min(valueY, 0.0f) : (valueY <= -0.33f ? 1.0f : 0.0f));
			if (bindDown >= 0)
				NativeLibrary.setPadValue(port, bindDown, invert ? (Math.max(valueY, 0.0f)) : (valueY >= 0.33f ? 1.0f : 0.0f));
		}
	}

	@Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final int pL = getPaddingLeft();
		final int pT = getPaddingTop();
		final int pR = getPaddingRight();
		final int pB = getPaddingBottom();

		final int axisWidth = getWidth() - pL - pR;
		final int axisHeight = getHeight() - pT - pB;
		final int axisLeft = pL;
		final int axisTop = pT;
		baseDrawable.setBounds(axisLeft, axisTop, axisLeft + axisWidth, axisTop + axisHeight);
		baseDrawable.draw(canvas);

		// The knob is 3/5 of the padded area, using integer division. A 200-pixel-wide view with
		// 10 pixels of padding on each side gives axisWidth 180, stickWidth 108 and halfStickWidth
		// 54.
		final int stickWidth = axisWidth * 3 / 5;
		final int stickHeight = axisHeight * 3 / 5;
		final int halfStickWidth = stickWidth / 2;
		final int halfStickHeight = stickHeight / 2;
		// The knob centers on the whole view's center, not the padded area's, so it lines up with
		// the base only when opposite paddings match. With width 200 and offsetX 0, it spans x 46
		// to 154.
		final int stickCenterX = getWidth() / 2 + offsetX;
		final int stickCenterY = getHeight() / 2 + offsetY;
		stickDrawable.setBounds(stickCenterX - halfStickWidth, stickCenterY - halfStickHeight,
			stickCenterX + halfStickWidth, stickCenterY + halfStickHeight);
		stickDrawable.draw(canvas);
	}
}
