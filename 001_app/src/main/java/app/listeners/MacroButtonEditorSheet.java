/*
 * Builds a bottom sheet whose four rows show the macro's stored trigger, binds, frequency and
 * pressure. Tapping the trigger or binds row opens a dialog, and the minus buttons step the
 * numbers down. Every getter and setter picks its store the same way, so the sheet never mixes the
 * two stores. Each adjust method reads the current value, clamps it, writes it back and then
 * refreshes only its own text.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.FileHelper;
import xyz.calvevia.android.InputBindingInfo;
import xyz.calvevia.android.InputBindingPreference;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.PreferenceHelpers;
import xyz.calvevia.android.R;

/**
 * Edits one macro button of a pad: the input that triggers it (under "Pad1/Macro1"), the pad
 * buttons it presses ("Pad1/Macro1Binds", e.g. "Cross & Circle"), how often it repeats them
 * ("Pad1/Macro1Frequency", 0 for no repeat) and how hard ("Pad1/Macro1Pressure"). Values go to
 * settingsStore, or to the default preferences when it is null.
 */
public final class MacroButtonEditorSheet extends BottomSheetDialogFragment {
    public final int port;
    public final int macroIndex;
    /**
     * When this is null, every read and write goes to the app's default SharedPreferences instead.
     */
    public final FilePreferenceStore settingsStore;
    /**
     * Set by the owner and called from onDismiss after the fragment's own handling.
     */
    public DialogInterface.OnDismissListener dismissListener;

    /**
     * These are assigned in onCreateView, and the update methods write into them, so those methods
     * need the view to exist.
     */
    public TextView triggerText;
    public TextView bindsText;
    public TextView frequencyText;
    public TextView pressureText;

    public MacroButtonEditorSheet(int port, int macroIndex, FilePreferenceStore settingsStore) {
        this.port = port;
        this.macroIndex = macroIndex;
        this.settingsStore = settingsStore;
    }

    /**
     * Port 1 and macro 2 give "Pad1/Macro2". The binds, frequency and pressure keys append
     * "Binds", "Frequency" or "Pressure" to this.
     */
    public final String triggerKey() {
        return FileHelper.format("Pad%d/Macro%d", port, macroIndex);
    }

    public final String bindsKey() {
        return triggerKey() + "Binds";
    }

    /**
     * Needs the fragment to be attached, because requireContext throws otherwise.
     */
    public final SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_macro_button_editor, container, false);
        ((TextView) view.findViewById(R.id.macro_title)).setText(getString(R.string.macro_binding_template, macroIndex));
        triggerText = view.findViewById(R.id.macro_trigger);
        bindsText = view.findViewById(R.id.macro_binds);
        frequencyText = view.findViewById(R.id.macro_frequency);
        pressureText = view.findViewById(R.id.macro_pressure);

        // The trigger and binds rows open dialogs. The minus buttons step the frequency by 1 and
        // the pressure by 0.01.
        view.findViewById(R.id.macro_trigger_row).setOnClickListener(v -> showTriggerDialog());
        view.findViewById(R.id.macro_binds_row).setOnClickListener(v -> showBindsDialog());
        view.findViewById(R.id.macro_frequency_increase).setOnClickListener(new PageOpenListener(this));
        view.findViewById(R.id.macro_frequency_decrease).setOnClickListener(v -> adjustFrequency(-1));
        view.findViewById(R.id.macro_pressure_increase).setOnClickListener(new CreateMemoryCardClickListener(this, 1));
        view.findViewById(R.id.macro_pressure_decrease).setOnClickListener(v -> adjustPressure(-0.01f));

        // Fills all four texts from the stored values before the view is returned.
        updateTriggerText();
        updateBindsText();
        updateFrequencyText();
        updatePressureText();
        return view;
    }

    public final void showTriggerDialog() {
        // Edits the trigger key in binding mode 1 against the same store the sheet uses. A
        // DismissListener bound to this sheet is attached before the dialog is shown.
        final ControllerBindingDialog dialog = new ControllerBindingDialog(requireContext(), settingsStore,
                getString(R.string.macro_button_trigger), triggerKey(), null, null, 1, false);
        dialog.setOnDismissListener(new DismissListener(this));
        dialog.show();
    }

    /** The pad type's buttons, checked where the stored binds name them. */
    public final void showBindsDialog() {
        // The pad type comes from the profile store when one is set, and otherwise from the
        // default preferences for this port.
        final String padType = settingsStore != null ? ControllerSettingsFragment.getPadTypeFromProfile(settingsStore, port)
                : ControllerSettingsFragment.getPadType(getPreferences(), port);
        final InputBindingInfo[] buttons = NativeLibrary.getPadBinds(padType, false);
        // Nothing is shown if no buttons come back for the pad type.
        if (buttons == null)
            return;
        final String[] names = new String[buttons.length];
        final boolean[] checked = new boolean[buttons.length];
        // Stored binds are split on " & ", so "Cross & Circle" ticks Cross and Circle. An empty
        // string yields a single empty entry.
        final List<String> bound = Arrays.asList(getBinds().split(" & "));
        for (int i = 0; i < buttons.length; i++) {
            names[i] = buttons[i].getName();
            checked[i] = bound.contains(names[i]);
        }
        // Ticking only changes the local checked array. That array and the names go to
        // MultiChoiceSaveListener, which is bound to OK.
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.macro_button_binds)
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(android.R.string.ok, new MultiChoiceSaveListener(this, names, checked))
                .setNegativeButton(R.string.dialog_cancel, NoOpDismissListener.INSTANCE)
                .create().show();
    }

    public final String getBinds() {
        // Empty when nothing has been stored yet.
        return settingsStore != null ? settingsStore.getString(bindsKey(), "") : getPreferences().getString(bindsKey(), "");
    }

    public final int getFrequency() {
        // The default of 0 is the no-repeat value.
        return settingsStore != null ? settingsStore.getInt(triggerKey() + "Frequency", 0) : getPreferences().getInt(triggerKey() + "Frequency", 0);
    }

    public final float getPressure() {
        // Defaults to 1.0, the highest value adjustPressure allows.
        return settingsStore != null ? settingsStore.getFloat(triggerKey() + "Pressure", 1.0f) : getPreferences().getFloat(triggerKey() + "Pressure", 1.0f);
    }

    public final void updateTriggerText() {
        final Set<String> bindings = settingsStore != null ? settingsStore.getStringSet(triggerKey(), null)
                : PreferenceHelpers.getStringSet(getPreferences(), triggerKey());
        final String summary = InputBindingPreference.summarizeBindings(requireContext(), bindings);
        // When the summary comes back null, the no-binding text is shown instead.
        triggerText.setText(summary != null ? summary : getString(R.string.controller_binding_dialog_no_binding));
    }

    public final void updateBindsText() {
        final String binds = getBinds();
        bindsText.setText(TextUtils.isEmpty(binds) ? getString(R.string.controller_binding_dialog_no_binding) : binds);
    }

    public final void updateFrequencyText() {
        final int frequency = getFrequency();
        frequencyText.setText(frequency == 0 ? getString(R.string.macro_button_no_repeat) : String.valueOf(frequency));
    }

    public final void updatePressureText() {
        // Shown as a whole percentage; %% prints a literal percent sign, so 0.35 becomes "35%".
        pressureText.setText(FileHelper.format("%d%%", Math.round(getPressure() * 100)));
    }

    /** Frequency does not go below 0, which means no repeat. */
    public final void adjustFrequency(int delta) {
        // At 0, a step of -1 stays 0.
        final int frequency = Math.max(getFrequency() + delta, 0);
        if (settingsStore != null)
            settingsStore.putInt(triggerKey() + "Frequency", frequency);
        else
            getPreferences().edit().putInt(triggerKey() + "Frequency", frequency).commit();
        updateFrequencyText();
    }

    /** Pressure stays between 0.01 and 1, rounded to hundredths. */
    public final void adjustPressure(float delta) {
        // 0.02 - 0.01 stays 0.01, and 0.01 - 0.01 = 0 is raised to 0.01. Rounding to hundredths
        // also removes float drift, so 0.35000002 is stored as 0.35.
        final float pressure = Math.round(Math.min(Math.max(getPressure() + delta, 0.01f), 1.0f) * 100) / 100.0f;
        if (settingsStore != null)
            settingsStore.putFloat(triggerKey() + "Pressure", pressure);
        else
            getPreferences().edit().putFloat(triggerKey() + "Pressure", pressure).commit();
        updatePressureText();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after super, so the owner reacts once the sheet itself has closed.
        if (dismissListener != null)
            dismissListener.onDismiss(dialog);
    }
}
