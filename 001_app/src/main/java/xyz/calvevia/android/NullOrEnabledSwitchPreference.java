/*
 * A switch preference stores only the "on" state; "off" is the absence of a value, so an unset key
 * reads as false. Reads and writes go to the preference data store when set, otherwise to
 * SharedPreferences, where off removes the key.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import androidx.preference.SwitchPreferenceCompat;

import app.listeners.FilePreferenceStore;
import androidx.preference.PreferenceDataStore;

public class NullOrEnabledSwitchPreference extends SwitchPreferenceCompat {
	public NullOrEnabledSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public NullOrEnabledSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public NullOrEnabledSwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NullOrEnabledSwitchPreference(Context context) {
		super(context);
	}

	@Override
	public boolean getPersistedBoolean(boolean defaultReturnValue) {
		if (!shouldPersist())
			return defaultReturnValue;
		final PreferenceDataStore store = getPreferenceDataStore();
		if (store != null) {
			// For a FilePreferenceStore, presence of the key alone decides: missing reads false,
			// present reads the stored boolean.
			if (store instanceof FilePreferenceStore)
				return ((FilePreferenceStore)store).contains(getKey()) ? store.getBoolean(getKey(), true) : false;

			try {
				// A null string value counts as off; if reading the key as a string throws, the
				// value is read as a boolean instead, and a second failure returns the default.
				if (store.getString(getKey(), null) == null)
					return false;
				return store.getBoolean(getKey(), true);
			} catch (Exception someKeysAreStrings) {
				try {
					return store.getBoolean(getKey(), true);
				} catch (Exception e) {
					return defaultReturnValue;
				}
			}
		} else {
			return getPreferenceManager().getSharedPreferences().getBoolean(getKey(), defaultReturnValue);
		}
	}

	@Override
	public boolean persistBoolean(boolean value) {
		if (!shouldPersist())
			return false;

		// Passing !value as the default means a value that cannot be read is treated as different,
		// so it is rewritten.
		if (value == getPersistedBoolean(!value))
			return true;

		final PreferenceDataStore store = getPreferenceDataStore();
		if (store != null) {
			if (value) {
				store.putBoolean(getKey(), true);
			} else {
				// Off is written as a null string, which getPersistedBoolean() reads back as
				// false.
				store.putString(getKey(), null);
			}
		} else {
			SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
			if (value) {
				editor.putBoolean(getKey(), true);
			} else {
				editor.remove(getKey());
			}
			editor.commit();
		}

		return true;
	}
}
