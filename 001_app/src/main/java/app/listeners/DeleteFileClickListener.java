/*
 * Dialog button handler that deletes a save state's file, then starts the game from its own path
 * with no save state. Emulation starts whether or not File.delete reports success.
 */
package app.listeners;

import android.content.DialogInterface;

import java.io.File;
import java.util.Objects;

import xyz.calvevia.android.GameListEntry;
import xyz.calvevia.android.MainActivity;
import xyz.calvevia.android.SaveState;

public final class DeleteFileClickListener implements DialogInterface.OnClickListener {
    public final MainActivity mainActivity;
    public final SaveState saveState;
    public final GameListEntry gameListEntry;

    public DeleteFileClickListener(MainActivity mainActivity, SaveState saveState, GameListEntry gameListEntry) {
        this.mainActivity = mainActivity;
        this.saveState = saveState;
        this.gameListEntry = gameListEntry;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity mainActivity = this.mainActivity;
        Objects.requireNonNull(mainActivity);
        // Deletion runs first, so the launch that follows uses null as the save path after the
        // file is removed.
        new File(saveState.path).delete();
        mainActivity.startEmulation(gameListEntry.getPath(), null);
    }
}
