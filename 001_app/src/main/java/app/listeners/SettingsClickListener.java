/*
 * Four callback roles with a single target and kind. A preference change either rebuilds the USB
 * device preferences for a new subtype (kind 1) or clears the digital pad fallback flag on the
 * emulation activity (any other kind). A preference click opens a system document picker from a
 * game settings summary fragment. Tab configuration labels each tab from a string array, and a
 * dismiss callback recreates the controller settings activity. Each use requires a target of the
 * type that role casts to.
 */
package app.listeners;

import android.content.Intent;
import android.widget.Toast;

import androidx.preference.Preference;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.Objects;

import xyz.calvevia.android.ControllerSettingsActivity;
import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.GameSettingsFragment;
import xyz.calvevia.android.R;
import xyz.calvevia.android.SettingsCollectionFragment;

/**
 * Serves several callback interfaces at once. Each callback expects its own target type, and onPreferenceChange
 * also branches on kind: 1, or any other value.
 */
public final class SettingsClickListener implements ControllerSettingsFragment.DismissListener, Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener, TabLayoutMediator.TabConfigurationStrategy {

    public final Object target;
    public final int kind;

    @Override
    public final boolean onPreferenceChange(Preference preference, Object object) {
        switch (kind) {
            case 1: {
                ControllerSettingsFragment.UsbDeviceFragment fragment = (ControllerSettingsFragment.UsbDeviceFragment) target;
                // The old preferences are removed while subtypeIndex still holds the previous
                // value, and they are added back only after the index is updated. Reversing these
                // steps would remove or add the wrong subtype's entries.
                fragment.removeUsbPreferences(true);
                // The new value must be a decimal integer string; any other value throws
                // NumberFormatException here, before the new preferences are added.
                fragment.subtypeIndex = Integer.parseInt(object.toString());
                fragment.addUsbPreferences(true);
                break;
            }
            default: {
                ((EmulationActivity.MenuDialogFragment) target).activity.digitalPadFallback = false;
            }
        }
        // Returning true accepts the change, so the preference stores the new value.
        return true;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        GameSettingsFragment.SummaryFragment fragment = (GameSettingsFragment.SummaryFragment) target;
        Objects.requireNonNull(fragment);
        // Any local, openable file of any MIME type can be picked. Read access and a persistable
        // grant are requested, and the result goes to the fragment under request code 1.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            fragment.startActivityForResult(intent, 1);
        } catch (Exception e) {
            Toast.makeText(fragment.getContext(), "Failed to start ACTION_OPEN_DOCUMENT intent.", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

        return true;
    }

    public SettingsClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onConfigureTab(TabLayout.Tab tab, int position) {
        SettingsCollectionFragment fragment = (SettingsCollectionFragment) target;
        // The position indexes directly into the settings_tabs array, so there must be at least as
        // many entries as tabs.
        tab.setText((CharSequence) fragment.getResources().getStringArray(R.array.settings_tabs)[position]);
    }

    @Override
    public final void onDismiss() {
        ((ControllerSettingsActivity) target).recreate();
    }
}
