/*
 * Save-state picker callback that starts emulation of one game list entry from the chosen state
 * and reports whether it did.
 */
package app.listeners;

import xyz.calvevia.android.GameListEntry;
import xyz.calvevia.android.MainActivity;
import xyz.calvevia.android.SaveStateGridFragment;
import xyz.calvevia.android.SaveState;

public final class GameEntrySelectListener implements SaveStateGridFragment.SaveStateSelectionListener {
    public final MainActivity activity;
    public final GameListEntry entry;

    public GameEntrySelectListener(MainActivity activity, GameListEntry entry) {
        this.activity = activity;
        this.entry = entry;
    }

    @Override
    public final boolean onSaveStateChosen(SaveState state) {
        // A state with no file cannot be loaded, so false reports the choice as not handled and
        // nothing starts.
        if (!state.hasFile()) {
            return false;
        }
        // The game's path and the save state's path go to the activity together.
        this.activity.startEmulation(this.entry.getPath(), state.path);
        return true;
    }
}
