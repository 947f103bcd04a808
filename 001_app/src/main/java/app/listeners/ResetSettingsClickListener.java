package app.listeners;

import android.content.DialogInterface;
import android.widget.Toast;

import java.util.Objects;

import xyz.calvevia.android.MainActivity;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.R;

/**
 * Dialog button that restores default settings natively with true, then shows a long toast.
 * Which button was pressed is ignored.
 */
public final class ResetSettingsClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Objects.requireNonNull(activity);
        NativeLibrary.setDefaultSettings(true);
        Toast.makeText(activity, R.string.reset_settings_unsafe_loaded, Toast.LENGTH_LONG).show();
    }

    public ResetSettingsClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
