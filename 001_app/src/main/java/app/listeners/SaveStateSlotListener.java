/*
 * Applies a chosen save state slot through the native library, saving or loading according to the
 * saving flag, then resumes emulation.
 */
package app.listeners;

import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.SaveState;
import xyz.calvevia.android.SaveStateGridFragment;

// Save state callback
public final class SaveStateSlotListener implements SaveStateGridFragment.SaveStateSelectionListener {
    public final EmulationActivity activity;
    public final boolean saving;

    @Override
    public boolean onSaveStateChosen(SaveState saveState) {
        if (this.saving) {
            NativeLibrary.saveStateSlot(saveState.slot);
        } else {
            // Loading an empty slot returns false without touching the emulator or resuming it.
            if (!saveState.hasFile()) {
                return false;
            }
            NativeLibrary.loadStateSlot(saveState.slot);
        }
        // Both saving and a successful load resume the paused emulator before reporting the choice
        // as handled.
        this.activity.resumeVM();
        return true;
    }

    public SaveStateSlotListener(EmulationActivity activity, boolean saving) {
        this.activity = activity;
        this.saving = saving;
    }
}
