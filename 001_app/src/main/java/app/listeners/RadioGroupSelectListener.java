/*
 * Preference click handler that makes the fragment's RadioButtonPreference items behave as one
 * group. It then applies NativeLibrary.setDefaultSettings with the useUserDriver flag captured at
 * construction.
 */
package app.listeners;

import androidx.preference.Preference;

import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.RadioButtonPreference;
import xyz.calvevia.android.SetupWizardActivity;

public final class RadioGroupSelectListener implements Preference.OnPreferenceClickListener {
    public final SetupWizardActivity.SettingsPage.SettingsPreferenceFragment owner;
    public final boolean useUserDriver;

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        SetupWizardActivity.SettingsPage.SettingsPreferenceFragment settingsPreferenceFragment = this.owner;
        // Uncheck every other radio button of the group
        for (RadioButtonPreference radioButtonPreference : settingsPreferenceFragment.radioPreferences) {
            // The clicked preference is skipped by identity, so its own checked state is left to
            // it. Every other item in radioPreferences is unchecked.
            if (radioButtonPreference != preference) {
                radioButtonPreference.setChecked(false);
            }
        }
        // This runs on every click, even when the clicked option was already selected.
        NativeLibrary.setDefaultSettings(this.useUserDriver);
        return true;
    }

    public RadioGroupSelectListener(SetupWizardActivity.SettingsPage.SettingsPreferenceFragment settingsPreferenceFragment, boolean useUserDriver) {
        this.owner = settingsPreferenceFragment;
        this.useUserDriver = useUserDriver;
    }
}
