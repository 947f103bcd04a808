package xyz.calvevia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import androidx.preference.SwitchPreferenceCompat;

import app.listeners.FilePreferenceStore;
import i1.e_2;

/**
 * Switch where a missing key reads as off and turning off removes the key instead of storing
 * false.
 */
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
	public boolean h(boolean defaultReturnValue) {
		if (!W())
			return defaultReturnValue;
		final e_2 store = m();
		if (store != null) {
			if (store instanceof FilePreferenceStore)
				return ((FilePreferenceStore)store).contains(u_3) ? store.a(u_3, true) : false;

			try {
				// A string read of null means the key is absent, so the switch is off.
				if (store.d(u_3, null) == null)
					return false;
				return store.a(u_3, true);
			} catch (Exception someKeysAreStrings) {
				// Reading the key as a string can throw when the value is a boolean. The value is
				// then read as a boolean.
				try {
					return store.a(u_3, true);
				} catch (Exception e) {
					return defaultReturnValue;
				}
			}
		} else {
			return j.getSharedPreferences().getBoolean(u_3, defaultReturnValue);
		}
	}

	@Override
	public boolean F(boolean value) {
		if (!W())
			return false;

		// The opposite of value is passed as the default, so an unreadable state is never taken
		// for a match.
		if (value == h(!value))
			return true;

		final e_2 store = m();
		if (store != null) {
			if (value) {
				store.f(u_3, true);
			} else {
				// Stores null so the key counts as absent.
				store.i(u_3, null);
			}
		} else {
			SharedPreferences.Editor editor = j.getSharedPreferences().edit();
			if (value) {
				editor.putBoolean(u_3, true);
			} else {
				editor.remove(u_3);
			}
			editor.commit();
		}

		return true;
	}
}
