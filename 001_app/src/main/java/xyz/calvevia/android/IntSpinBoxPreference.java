/*
 * An integer setting row with increase and decrease buttons that step the value within [minValue,
 * maxValue], using ranges, step and display format read from XML attributes. onSetInitialValue
 * loads newValue, the value being shown, from storage. onBindViewHolder looks up the buttons,
 * checkbox and text view, and updateViews renders newValue into them. When the row is checkable, a
 * null newValue means the setting has no value of its own: the text reads as following the default
 * and the controls are disabled. SpinListener steps newValue on press and repeat and persists it
 * on release.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceDataStore;
import androidx.preference.PreferenceViewHolder;

import app.listeners.SpinBoxCheckListener;

public class IntSpinBoxPreference extends Preference {
	public int minValue = 0;
	public int maxValue = 100;
	public int stepSize = 1;
	public int value = 0;
	public boolean checkable = false;
	public String format = "%d";
	/**
	 * Shown and persisted value; null only in checkable mode, when nothing is stored. Initialised
	 * from value, which is 0 at that point.
	 */
	public Integer newValue = value;
	public ImageButton increaseButton;
	public ImageButton decreaseButton;
	public CheckBox checkBox;
	public TextView valueView;

	public IntSpinBoxPreference(Context context) {
		this(context, null);
	}

	public IntSpinBoxPreference(Context context, AttributeSet attrs) {
		// Falls back to dropdownPreferenceStyle as the default style attribute.
		this(context, attrs, R.attr.dropdownPreferenceStyle);
	}

	public IntSpinBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public IntSpinBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		setLayoutResource(R.layout.layout_int_spin_box_preference);

		final TypedArray a = context.obtainStyledAttributes(
				attrs, R.styleable.IntSpinBoxPreference, defStyleAttr, defStyleRes);

		this.minValue = a.getInt(R.styleable.IntSpinBoxPreference_minValue, 0);
		this.maxValue = a.getInt(R.styleable.IntSpinBoxPreference_maxValue, 100);
		this.stepSize = a.getInt(R.styleable.IntSpinBoxPreference_stepValue, 1);
		this.checkable = a.getBoolean(R.styleable.IntSpinBoxPreference_checkable, false);
		// format is applied with String.format to newValue; the default "%d" shows 5 as "5".
		String valueFormat = a.getString(R.styleable.IntSpinBoxPreference_format);
		if (valueFormat != null)
			this.format = valueFormat;

		a.recycle();
	}

	@Override
	public final Object onGetDefaultValue(TypedArray a, int index) {
		// Reads android:defaultValue as an int and falls back to the current value if it is
		// absent.
		this.value = a.getInt(index, this.value);
		return this.value;
	}

	@Override
	public final void onSetInitialValue(Object defaultValue) {
		this.value = (defaultValue instanceof Integer) ? (Integer) defaultValue : this.value;

		// A checkable row starts from storage only, with Integer.MIN_VALUE as the absent marker,
		// so a stored MIN_VALUE also reads as absent. An exception, such as a ClassCastException
		// when the key holds another type, also yields null.
		if (this.checkable) {
			if (!shouldPersist())
				this.newValue = null;
			else {
				try {
					PreferenceDataStore pds = getPreferenceDataStore();

					if (pds != null) {
						int storedValue = pds.getInt(getKey(), Integer.MIN_VALUE);
						this.newValue = (storedValue != Integer.MIN_VALUE) ? storedValue : null;
					}
					else {
						SharedPreferences prefs = getSharedPreferences();
						int current = prefs.getInt(getKey(), Integer.MIN_VALUE);
						this.newValue = (current != Integer.MIN_VALUE) ? current : null;
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					this.newValue = null;
				}
			}
		}
		else
			this.newValue = getPersistedInt((defaultValue instanceof Integer) ? (Integer)defaultValue : this.value);
	}

	/**
	 * Dereferences valueView and both buttons without checks, so all three must be bound before it
	 * is called.
	 */
	public final void updateViews() {
		if (this.newValue != null) {
			this.valueView.setText(String.format(this.format, this.newValue));
			this.increaseButton.setEnabled(this.isEnabled());
			this.decreaseButton.setEnabled(this.isEnabled());
			this.valueView.setEnabled(this.isEnabled());
		}
		else {
			this.valueView.setText(R.string.game_setting_follow_default);
			this.increaseButton.setEnabled(false);
			this.decreaseButton.setEnabled(false);
			this.valueView.setEnabled(false);
		}
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder prefView) {
		super.onBindViewHolder(prefView);

		// The row itself ignores taps; all interaction goes through the checkbox and the two
		// buttons.
		prefView.itemView.setClickable(false);

		this.checkBox = (CheckBox)prefView.findViewById(R.id.checkbox);
		if (this.checkBox != null) {
			if (this.checkable) {
				// The checkbox is ticked exactly when there is a value of its own.
				this.checkBox.setChecked(this.newValue != null);
				this.checkBox.setOnClickListener(new SpinBoxCheckListener(this));
				this.checkBox.setEnabled(this.isEnabled());
			} else
				this.checkBox.setVisibility(View.GONE);
		}

		this.increaseButton = (ImageButton)prefView.findViewById(R.id.increase);
		if (this.increaseButton != null) {
			SpinListener listener = new SpinListener(1);
			// One listener serves all three events. Press and each repeat apply one step, and
			// release hands the final value to persistInt.
			this.increaseButton.setOnTouchListener(new RepeatTouchListener(listener, listener, listener));
			this.increaseButton.setEnabled(this.isEnabled());
		}
		this.decreaseButton = (ImageButton)prefView.findViewById(R.id.decrease);
		if (this.decreaseButton != null) {
			SpinListener listener = new SpinListener(-1);
			this.decreaseButton.setOnTouchListener(new RepeatTouchListener(listener, listener, listener));
			this.decreaseButton.setEnabled(this.isEnabled());
		}
		this.valueView = (TextView)prefView.findViewById(R.id.value);
		if (this.valueView != null) {
			this.valueView.setEnabled(this.isEnabled());
			updateViews();
		}
	}

	public final class SpinListener implements RepeatTouchListener.PressListener, RepeatTouchListener.RepeatListener, RepeatTouchListener.ReleaseListener {
		public final int step;

		/**
		 * Unboxes newValue, so it must be non-null. With min 0, max 100, step 5 and value 98, one
		 * increase gives 103, which is clamped to 100.
		 */
		public final void applyStep() {
			int newVal = IntSpinBoxPreference.this.newValue;
			newVal += IntSpinBoxPreference.this.stepSize * this.step;
			if (newVal < IntSpinBoxPreference.this.minValue)
				newVal = IntSpinBoxPreference.this.minValue;
			else if (newVal > IntSpinBoxPreference.this.maxValue)
				newVal = IntSpinBoxPreference.this.maxValue;
			IntSpinBoxPreference.this.newValue = newVal;
			updateViews();
		}

		public SpinListener(int step) {
			this.step = step;
		}

		@Override
		public final void onRelease() {
			// Storage is written only on release, so a held button updates the view on each repeat
			// but persists once.
			IntSpinBoxPreference.this.persistInt(newValue);
		}

		@Override
		public final void onRepeat() {
			applyStep();
		}

		@Override
		public final void onPress() {
			applyStep();
		}
	}

	/**
	 * Public wrappers around the superclass's protected persistInt and persistString, so other
	 * classes can store values for this row.
	 */
	public final boolean persistIntValue(int value) {
		return persistInt(value);
	}

	public final boolean persistStringValue(String value) {
		return persistString(value);
	}

	@Override
	public final void onDependencyChanged(Preference p, boolean disableDependents) {
		// Re-syncs the child views' enabled state with isEnabled() after the dependency changes.
		super.onDependencyChanged(p, disableDependents);

		if (this.increaseButton != null)
			this.increaseButton.setEnabled(this.isEnabled());
		if (this.decreaseButton != null)
			this.decreaseButton.setEnabled(this.isEnabled());
		if (this.checkBox != null)
			this.checkBox.setEnabled(this.isEnabled());
		if (this.valueView != null)
			updateViews();
	}
}
