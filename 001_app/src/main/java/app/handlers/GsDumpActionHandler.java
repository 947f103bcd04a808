package app.handlers;

import android.widget.Toast;

import androidx.preference.Preference;

import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.R;

/**
 * The advanced tab's "save GS dump" entry, bound only while an emulation thread runs.
 */
public final class GsDumpActionHandler implements Preference.OnPreferenceClickListener {
    public static final GsDumpActionHandler INSTANCE = new GsDumpActionHandler();

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        Toast.makeText(preference.getContext(), NativeLibrary.saveGSDump(1) ? R.string.settings_gs_dump_saved : R.string.settings_gs_dump_failed, Toast.LENGTH_SHORT).show();
        return true;
    }
}
