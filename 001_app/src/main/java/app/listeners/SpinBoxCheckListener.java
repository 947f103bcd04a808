/*
 * Toggles whether an integer spin-box preference holds a value when its checkbox is clicked.
 */
package app.listeners;

import android.view.View;

import xyz.calvevia.android.IntSpinBoxPreference;

public final class SpinBoxCheckListener implements View.OnClickListener {

    public final IntSpinBoxPreference preference;

    @Override
    public final void onClick(View v) {
        IntSpinBoxPreference preference = this.preference;

        // When checked, the current value is copied into newValue and persisted as an int, so
        // value 5 stores 5. When unchecked, newValue is cleared and a null string is persisted.
        // updateViews runs last so the views show the new state.
        if (preference.checkBox.isChecked()) {
            preference.newValue = preference.value;
            preference.persistIntValue(preference.newValue);
        } else {
            preference.newValue = null;
            preference.persistStringValue(null);
        }

        preference.updateViews();
    }

    public SpinBoxCheckListener(IntSpinBoxPreference intSpinBoxPreference) {
        this.preference = intSpinBoxPreference;
    }

}
