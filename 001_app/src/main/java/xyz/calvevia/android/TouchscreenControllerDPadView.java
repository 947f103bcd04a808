/*
 * Turns a touch point into up to four pressed directions and draws the four arrows. applyValues
 * compares valueX/valueY with the view's thirds. setDirection acts only when a direction actually
 * changes: it gives haptic feedback on a press and sends 1 or 0 to the bound pad input or USB
 * device bind. reset releases everything, and onDraw dims the arrows of pressed directions.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.View;

/**
 * The on-screen d-pad. valueX/valueY is the touch in the view's own pixels; the outer thirds of
 * each axis press that direction, so corners press two. Directions: 0 up, 1 right, 2 down, 3 left.
 */
public final class TouchscreenControllerDPadView extends View
{
	public final Drawable[] drawables = new Drawable[4];
	public final boolean[] directions = new boolean[4];
	public final int[] bindIndices = {-1, -1, -1, -1};
	/** A negative port addresses USB device -port - 1. */
	public int port = -1;
	public String configName;
	public boolean defaultVisibility = true;
	public boolean hapticFeedback;
	public boolean pressed;
	public int pointerId = -1;
	public int valueX, valueY;

	public TouchscreenControllerDPadView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		final int[] ids = {R.drawable.ic_controller_up_button, R.drawable.ic_controller_right_button,
			R.drawable.ic_controller_down_button, R.drawable.ic_controller_left_button};
		for (int i = 0; i < 4; i++)
		{
			drawables[i] = context.getDrawable(ids[i]);
			// With the view as callback, a drawable's own invalidation redraws this view.
			drawables[i].setCallback(this);
		}
	}

	public String getConfigName() { return configName; }
	public void setConfigName(String name) { configName = name; }
	public boolean getDefaultVisibility() { return defaultVisibility; }
	public void setDefaultVisibility(boolean visible) { defaultVisibility = visible; }
	public void setHapticFeedback(boolean enabled) { hapticFeedback = enabled; }
	public int getPointerId() { return pointerId; }

	public void applyValues()
	{
		final int w = getWidth(), h = getHeight();
		// Integer thirds; with a 150x150 view, up needs y < 50 and right needs x > 100, so a touch
		// at (120, 20) presses up and right.
		setDirection(0, pressed && valueY < h / 3);
		setDirection(1, pressed && valueX > w * 2 / 3);
		setDirection(2, pressed && valueY > h * 2 / 3);
		setDirection(3, pressed && valueX < w / 3);
	}

	public void setDirection(int direction, boolean down)
	{
		// Direction changes alone trigger haptics or a native call, so repeated moves inside one
		// cell send nothing.
		if (directions[direction] == down)
			return;
		directions[direction] = down;
		if (down && hapticFeedback)
			performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		final int bind = bindIndices[direction];
		// An unbound direction (-1) is still tracked and drawn, but nothing is sent for it.
		if (bind < 0)
			return;
		if (port >= 0)
			NativeLibrary.setPadValue(port, bind, down ? 1.0f : 0.0f);
		else
			NativeLibrary.setUSBDeviceBind(-port - 1, bind, down ? 1.0f : 0.0f);
	}

	public void reset()
	{
		// Does nothing when idle, which avoids needless redraws.
		if (!pressed && !directions[0] && !directions[1] && !directions[2] && !directions[3])
			return;
		pressed = false;
		pointerId = -1;
		// With pressed false, applyValues releases every held direction and sends 0 for each bound
		// one.
		applyValues();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		final int w = getWidth() / 3, h = getHeight() / 3;
		// Column and row in a 3x3 grid for up, right, down and left: top middle, middle right,
		// bottom middle and middle left.
		final int[][] cells = {{1, 0}, {2, 1}, {1, 2}, {0, 1}};
		for (int i = 0; i < 4; i++)
		{
			drawables[i].setBounds(cells[i][0] * w, cells[i][1] * h, (cells[i][0] + 1) * w, (cells[i][1] + 1) * h);
			// Pressed arrows draw at about half opacity.
			drawables[i].setAlpha(directions[i] ? 128 : 255);
			drawables[i].draw(canvas);
		}
	}
}
