/*
 * Dialog button handler that starts emulation of the held game list entry from its path with no
 * save state. The button index is ignored, so any button this listener is attached to launches the
 * game.
 */
package app.listeners;

import android.content.DialogInterface;

import java.util.Objects;

import xyz.calvevia.android.GameListEntry;
import xyz.calvevia.android.MainActivity;

public final class LaunchGameListener implements DialogInterface.OnClickListener {
    public final MainActivity mainActivity;
    public final GameListEntry gameListEntry;

    public LaunchGameListener(MainActivity mainActivity, GameListEntry gameListEntry) {
        this.mainActivity = mainActivity;
        this.gameListEntry = gameListEntry;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        Objects.requireNonNull(mainActivity);
        mainActivity.startEmulation(gameListEntry.getPath(), null);
    }
}
