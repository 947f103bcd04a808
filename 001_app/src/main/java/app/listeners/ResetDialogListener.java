/*
 * Two branches, picked by kind. Kind 0 resets the controller fragment's touchscreen layout to its
 * defaults and confirms with a toast. Any other kind removes the background image file of the main
 * activity, if one exists, reloads the background and dismisses the dialog. The target must be the
 * type that matches the kind.
 */
package app.listeners;

import android.content.DialogInterface;
import android.widget.Toast;

import java.io.File;
import java.util.Objects;

import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.MainActivity;
import xyz.calvevia.android.R;

/**
 * Resets the touchscreen layout or removes the main screen background.
 */
public final class ResetDialogListener implements DialogInterface.OnClickListener {
    /** the ControllerSettingsFragment or MainActivity */
    public final Object target;
    /** used to decide what action to take */
    public final int kind;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (kind) {
            case 0:
                ControllerSettingsFragment fragment = (ControllerSettingsFragment) target;
                fragment.touchscreenController.resetToDefaults();
                Toast.makeText(fragment.getContext(), R.string.touchscreen_layout_reset, Toast.LENGTH_LONG).show();
                break;
            default:
                MainActivity activity = (MainActivity)target;
                Objects.requireNonNull(activity);
                // The file is deleted before loadBackground runs, so the reload finds no file at
                // the background path. A missing file is skipped without error.
                File backgroundFile = new File(activity.getBackgroundPath());
                if (backgroundFile.exists()) {
                    backgroundFile.delete();
                }
                activity.loadBackground();
                // Only this branch dismisses the dialog explicitly; the layout reset relies on the
                // dialog's own button handling.
                dialogInterface.dismiss();
        }
    }

    public ResetDialogListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
