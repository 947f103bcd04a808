/*
 * Turns a float spin box preference on or off from its checkbox. A checked box restores and
 * persists the default float. An unchecked box clears the current value and persists a null
 * string. The displayed text is refreshed in both cases.
 */
package app.listeners;

import android.view.View;

import xyz.calvevia.android.FloatSpinBoxPreference;

public final class SpinBoxToggleListener implements View.OnClickListener {

    /** the FloatSpinBoxPreference widget */
    public final FloatSpinBoxPreference spinBox;

    @Override
    public final void onClick(View view) {
        FloatSpinBoxPreference preference = this.spinBox;
        // The checkbox state is read at click time, so this branch follows whatever state the box
        // is showing when the listener runs.
        if (preference.checkBox.isChecked()) {
            preference.currentValue = preference.defaultValue;
            preference.persistFloatValue(preference.defaultValue);
        } else {
            preference.currentValue = null;
            preference.persistStringValue(null);
        }
        // Called after both branches so the text matches the value just stored, including the
        // cleared state.
        preference.updateValueText();
    }

    public SpinBoxToggleListener(FloatSpinBoxPreference widget) {
        this.spinBox = widget;
    }

}
