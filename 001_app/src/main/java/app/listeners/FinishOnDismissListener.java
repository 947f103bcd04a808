package app.listeners;

import android.content.DialogInterface;

import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.MainActivity;

/**
 * Type 0 resumes the emulation VM when the dialog closes; any other type finishes the
 * MainActivity. The target must match the type or the cast throws.
 */
public final class FinishOnDismissListener implements DialogInterface.OnDismissListener {
    public final int type;
    public final BaseActivity target;

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.type) {
            case 0: {
                EmulationActivity emulationActivity = (EmulationActivity) this.target;
                int defaultIndex = EmulationActivity.DefaultIndex;
                emulationActivity.resumeVM();
                return;
            }
            default: {
                MainActivity mainActivity = (MainActivity) this.target;
                int defaultIndex = MainActivity.DefaultIndex;
                mainActivity.finish();
                return;
            }
        }
    }

    public FinishOnDismissListener(BaseActivity baseActivity, int type) {
        this.type = type;
        this.target = baseActivity;
    }
}
