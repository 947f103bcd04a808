package xyz.calvevia.android;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;

public class RadioButtonPreference extends CheckBoxPreference {
    public RadioButtonPreference(Context context, AttributeSet attrs) {
        super(context,attrs);
        P = R.layout.layout_radio_button_preference;
    }

    @Override
    public void x() {
        // Clicking a checked radio button does not uncheck it.
        if (X)
            return;

        boolean newState = !X;

        // The state changes only when b(newState) returns true.
        if (b(newState))
            Z(newState);
    }
}
