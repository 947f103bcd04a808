/*
 * A checkbox preference, drawn with a radio-button layout, that a tap can only turn on, never off.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;

public class RadioButtonPreference extends CheckBoxPreference {
    public RadioButtonPreference(Context context, AttributeSet attrs) {
        super(context,attrs);
        setLayoutResource(R.layout.layout_radio_button_preference);
    }

    @Override
    protected void onClick() {
        // Taps on an already checked item are ignored, so unchecking must happen in code; newState
        // below is therefore always true.
        if (mChecked)
            return;

        boolean newState = !mChecked;

        // The state changes only when callChangeListener(newState) returns true.
        if (callChangeListener(newState))
            setChecked(newState);
    }
}
