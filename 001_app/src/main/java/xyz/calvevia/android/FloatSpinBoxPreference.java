/*
 * Preference row that edits a float between minValue and maxValue with increase and decrease
 * buttons, showing the value multiplied by displayScale and formatted with format. The constructor
 * reads bounds, step, scale, format and the checkable flag from XML attributes, and
 * onSetInitialValue then loads currentValue, which may be null when the row is checkable.
 * onBindViewHolder looks up the widgets, gives each button a StepListener through a
 * RepeatTouchListener, and refreshes the text. Presses and repeats change currentValue in memory,
 * and a release writes it to storage. Widget enabled states are synced again whenever a dependency
 * changes.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.preference.Preference;

import androidx.preference.PreferenceDataStore;
import androidx.preference.PreferenceViewHolder;
import app.listeners.SpinBoxToggleListener;

public class FloatSpinBoxPreference extends Preference {
	public float minValue = 0;
	public float maxValue = 1;
	public float step = 0.1f;
	public float defaultValue = 0f;
	public float displayScale = 1.0f;
	/**
	 * Read from the checkable attribute; when true, a checkbox is shown and currentValue may be
	 * null, meaning no stored value.
	 */
	public boolean persistent = false;
	public String format = "%.1f";
	/**
	 * Null makes updateValueText show the follow-default text and disable the value text and both
	 * buttons.
	 */
	public Float currentValue = 0.0f;

	/**
	 * These widget references are set in onBindViewHolder and stay null until the row is first
	 * bound.
	 */
	public TextView valueText;
	public CheckBox checkBox;
	public ImageButton increaseButton;
	public ImageButton decreaseButton;

	public FloatSpinBoxPreference(Context context) {
		this(context, null);
	}

	public FloatSpinBoxPreference(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.dropdownPreferenceStyle);
	}

	public FloatSpinBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public FloatSpinBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		// The layout is searched for the ids checkbox, increase, decrease and value;
		// onBindViewHolder skips any id that is missing.
		setLayoutResource(R.layout.layout_float_spin_box_preference);
		// Attributes that are absent keep the field initializers.
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FloatSpinBoxPreference, defStyleAttr, defStyleRes);
		minValue = typedArray.getFloat(R.styleable.FloatSpinBoxPreference_minValue, minValue);
		maxValue = typedArray.getFloat(R.styleable.FloatSpinBoxPreference_maxValue, maxValue);
		step = typedArray.getFloat(R.styleable.FloatSpinBoxPreference_stepValue, step);
		displayScale = typedArray.getFloat(R.styleable.FloatSpinBoxPreference_displayScale, displayScale);
		persistent = typedArray.getBoolean(R.styleable.FloatSpinBoxPreference_checkable, persistent);
		final String valueFormat = typedArray.getString(R.styleable.FloatSpinBoxPreference_format);
		if (valueFormat != null)
			format = valueFormat;

		typedArray.recycle();
	}

	@Override
	public final Object onGetDefaultValue(TypedArray typedArray, int index) {
		// The assignment also keeps the XML default in the field, so onSetInitialValue can fall
		// back to it when it receives no Float.
		return defaultValue = typedArray.getFloat(index, defaultValue);
	}

	@Override
	public final void onSetInitialValue(Object defaultValue) {
		// A null or non-Float default falls back to the value kept by onGetDefaultValue.
		float value = defaultValue instanceof Float ? (Float) defaultValue : this.defaultValue;
		this.defaultValue = value;
		if (persistent) {
			// When persisting is off for this preference, a checkable row starts unset.
			if (!shouldPersist()) {
				currentValue = null;
			} else {
				// Float.MAX_VALUE marks a value that is not stored
				try {
					final PreferenceDataStore dataStore = getPreferenceDataStore();
					if (dataStore != null) {
						final float storedValue = dataStore.getFloat(getKey(), Float.MAX_VALUE);
						currentValue = (storedValue == Float.MAX_VALUE) ? null : storedValue;
					} else {
						final android.content.SharedPreferences sharedPreferences = getSharedPreferences();
						final float storedValue = sharedPreferences.getFloat(getKey(), Float.MAX_VALUE);
						currentValue = (storedValue == Float.MAX_VALUE) ? null : storedValue;
					}
				} catch (Exception e) {
					e.printStackTrace();
					currentValue = null;
				}
			}
		} else {
			// A non-checkable row always ends with a number: the stored float if present,
			// otherwise the default.
			currentValue = getPersistedFloat(defaultValue instanceof Float ? (Float) defaultValue : value);
		}
	}

	/**
	 * One listener serves press, repeat and release for a single button; direction is +1 or -1 and
	 * scales step.
	 */
	public final class StepListener implements RepeatTouchListener.PressListener, RepeatTouchListener.RepeatListener, RepeatTouchListener.ReleaseListener {
		public final float direction;

		public StepListener(float direction) {
			this.direction = direction;
		}

		@Override
		public final void onPress() {
			applyStep();
		}

		@Override
		public final void onRepeat() {
			applyStep();
		}

		@Override
		public final void onRelease() {
			// Storage is written once when the finger lifts, not on every repeat step.
			persistFloat(currentValue);
		}

		public final void applyStep() {
			// Example: currentValue 0.95, step 0.1, direction +1 gives about 1.05, which is
			// clamped to maxValue 1; direction -1 from 0.05 gives a negative value that is clamped
			// to minValue 0.
			float newValue = currentValue + direction * step;
			if (newValue < minValue) {
				newValue = minValue;
			} else if (newValue > maxValue) {
				newValue = maxValue;
			}

			currentValue = newValue;
			updateValueText();
		}
	}

	public final void updateValueText() {
		if (currentValue != null) {
			// Example: currentValue 0.5 with displayScale 100 and format "%.1f" shows "50.0"; the
			// stored value is left unscaled.
			valueText.setText(String.format(format, currentValue * displayScale));
			increaseButton.setEnabled(isEnabled());
			decreaseButton.setEnabled(isEnabled());
			valueText.setEnabled(isEnabled());
		} else {
			valueText.setText(R.string.game_setting_follow_default);
			increaseButton.setEnabled(false);
			decreaseButton.setEnabled(false);
			valueText.setEnabled(false);
		}
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		// The row itself ignores taps, so touches go to the checkbox and the buttons.
		holder.itemView.setClickable(false);

		checkBox = (CheckBox) holder.findViewById(R.id.checkbox);
		if (checkBox != null) {
			if (persistent) {
				// The checkbox is ticked exactly when a value is stored.
				checkBox.setChecked(currentValue != null);
				checkBox.setOnClickListener(new SpinBoxToggleListener(this));
				checkBox.setEnabled(isEnabled());
			} else {
				checkBox.setVisibility(View.GONE);
			}
		}

		increaseButton = (ImageButton) holder.findViewById(R.id.increase);
		if (increaseButton != null) {
			StepListener increaseListener = new StepListener(1);
			increaseButton.setOnTouchListener(new RepeatTouchListener(increaseListener, increaseListener, increaseListener));
			increaseButton.setEnabled(isEnabled());
		}

		decreaseButton = (ImageButton) holder.findViewById(R.id.decrease);
		if (decreaseButton != null) {
			StepListener decreaseListener = new StepListener(-1);
			decreaseButton.setOnTouchListener(new RepeatTouchListener(decreaseListener, decreaseListener, decreaseListener));
			decreaseButton.setEnabled(isEnabled());
		}

		valueText = (TextView) holder.findViewById(R.id.value);
		if (valueText != null) {
			valueText.setEnabled(isEnabled());
			// updateValueText calls setEnabled on both buttons in either branch, so the layout
			// needs to provide the increase and decrease ids.
			updateValueText();
		}
	}

	/**
	 * Both wrappers make the protected persist methods callable from outside this class.
	 */
	public final boolean persistFloatValue(float value) {
		return persistFloat(value);
	}

	public final boolean persistStringValue(String value) {
		return persistString(value);
	}

	@Override
	public final void onDependencyChanged(Preference preference, boolean disable) {
		// super updates the preference's own enabled state first, so isEnabled() below already
		// reflects the new dependency state.
		super.onDependencyChanged(preference, disable);

		if (increaseButton != null) {
			increaseButton.setEnabled(isEnabled());
		}
		if (decreaseButton != null) {
			decreaseButton.setEnabled(isEnabled());
		}
		if (checkBox != null) {
			checkBox.setEnabled(isEnabled());
		}
		if (valueText != null) {
			valueText.setEnabled(isEnabled());
		}
	}
}
