package app.listeners;

import android.view.View;

import xyz.calvevia.android.IntSpinBoxPreference;

/**
 * Keeps the spin box's currentValue in step with its checkbox: checked restores the stored value,
 * unchecked clears it to null.
 */
public final class SpinBoxCheckListener implements View.OnClickListener {

    public final IntSpinBoxPreference preference;

    @Override
    public final void onClick(View v) {
        IntSpinBoxPreference preference = this.preference;

        if (preference.checkBox.isChecked()) {
            preference.currentValue = preference.value;
            preference.H(preference.currentValue);
        } else {
            preference.currentValue = null;
            preference.I(preference.currentValue);
        }

        // Runs after either branch so the views show the new currentValue.
        preference.updateViews();
    }

    public SpinBoxCheckListener(IntSpinBoxPreference intSpinBoxPreference) {
        this.preference = intSpinBoxPreference;
    }

}
