package xyz.calvevia.android;

import android.content.Context;

import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import app.listeners.PreferenceStore;

/**
 * One setting of a pad or USB device type, stored under the device's key prefix plus name, e.g.
 * "Pad1/Deadzone". A boolean setting is a switch; a float one a spin box from min to max.
 */
public final class SettingInfo
{
	public static final int TYPE_BOOLEAN = 0;
	public static final int TYPE_FLOAT = 1;

	public final String name;
	public final String displayName;
	public final int type;
	public final String defaultValue;
	public final float min;
	public final float max;
	public final float step;

	public SettingInfo(String name, String displayName, int type, String defaultValue, float min, float max, float step)
	{
		this.name = name;
		this.displayName = displayName;
		this.type = type;
		this.defaultValue = defaultValue;
		this.min = min;
		this.max = max;
		this.step = step;
	}

	public Preference createPreference(Context context, String keyPrefix)
	{
		final Preference preference;
		if (type == TYPE_BOOLEAN)
		{
			preference = new SwitchPreferenceCompat(context);
			preference.setDefaultValue(Boolean.parseBoolean(defaultValue));
		}
		else
		{
			final FloatSpinBoxPreference spinBox = new FloatSpinBoxPreference(context);
			spinBox.minValue = min;
			spinBox.maxValue = max;
			spinBox.step = step;
			spinBox.format = "%.2f";
			spinBox.setDefaultValue(Float.parseFloat(defaultValue));
			preference = spinBox;
		}
		preference.setKey(keyPrefix + name);
		preference.setTitle(displayName);
		preference.setIconSpaceReserved(false);
		return preference;
	}

	/** Copies the value from the store's reader to its writer, the default when it has none. */
	public void copyValue(PreferenceStore store, String keyPrefix)
	{
		if (type == TYPE_BOOLEAN)
			store.putBoolean(keyPrefix + name, Boolean.parseBoolean(defaultValue));
		else
			store.putFloat(keyPrefix + name, Float.parseFloat(defaultValue));
	}
}
