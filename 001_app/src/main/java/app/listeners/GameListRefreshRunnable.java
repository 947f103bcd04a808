/*
 * Final step of a game list refresh. It closes the progress dialog, installs the newly scanned
 * entries, sorts them and notifies listeners, in that order.
 */
package app.listeners;

import android.util.Log;

import xyz.calvevia.android.AndroidProgressCallback;
import xyz.calvevia.android.GameList;
import xyz.calvevia.android.GameListEntry;

public final class GameListRefreshRunnable implements Runnable {
    public final GameList gameList;
    public final AndroidProgressCallback progressDialog;
    public final GameListEntry[] entries;

    public GameListRefreshRunnable(GameList gameList, AndroidProgressCallback progressDialog, GameListEntry[] entries) {
        this.gameList = gameList;
        this.progressDialog = progressDialog;
        this.entries = entries;
    }

    @Override
    public final void run() {
        // A failed dismiss is logged and swallowed, so the new entries are still installed.
        try {
            this.progressDialog.dismiss();
        } catch (Exception e) {
            Log.e("GameList", "Exception dismissing refresh progress");
            e.printStackTrace();
        }
        // The entries are assigned, then sorted, then announced, so listeners only ever read the
        // sorted list.
        gameList.entries = this.entries;
        gameList.sortEntries();
        gameList.notifyListeners();
    }
}
