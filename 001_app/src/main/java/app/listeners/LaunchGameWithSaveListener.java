/*
 * Dialog button handler that starts emulation of a game list entry, passing the save state's path
 * as the second argument. The button index is ignored.
 */
package app.listeners;

import android.content.DialogInterface;

import java.util.Objects;

import xyz.calvevia.android.GameListEntry;
import xyz.calvevia.android.MainActivity;
import xyz.calvevia.android.SaveState;

public final class LaunchGameWithSaveListener implements DialogInterface.OnClickListener {
    public final MainActivity mainActivity;
    public final GameListEntry gameListEntry;
    public final SaveState saveState;

    public LaunchGameWithSaveListener(MainActivity mainActivity, GameListEntry gameListEntry, SaveState saveState) {
        this.mainActivity = mainActivity;
        this.gameListEntry = gameListEntry;
        this.saveState = saveState;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        Objects.requireNonNull(mainActivity);
        // Both paths are read from the held objects at click time, not when the listener is built.
        mainActivity.startEmulation(gameListEntry.getPath(), saveState.path);
    }
}
