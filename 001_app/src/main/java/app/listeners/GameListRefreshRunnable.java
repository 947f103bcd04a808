package app.listeners;

import android.util.Log;

import xyz.calvevia.android.AndroidProgressCallback;
import xyz.calvevia.android.GameList;
import xyz.calvevia.android.GameListEntry;

public final class GameListRefreshRunnable implements Runnable {
    public final GameList fragment;
    public final AndroidProgressCallback progressDialog;
    public final GameListEntry[] entries;

    public GameListRefreshRunnable(GameList fragment, AndroidProgressCallback progressDialog, GameListEntry[] entries) {
        this.fragment = fragment;
        this.progressDialog = progressDialog;
        this.entries = entries;
    }

    @Override
    public final void run() {
        GameList fragment = this.fragment;
        // A failure while dismissing the progress dialog is logged and ignored, so the new entries
        // are still installed.
        try {
            this.progressDialog.dismiss();
        } catch (Exception e) {
            Log.e("GameList", "Exception dismissing refresh progress");
            e.printStackTrace();
        }
        fragment.entries = this.entries;
        // Sorting happens before notifying, so listeners only ever see the final order.
        fragment.sortEntries();
        fragment.notifyListeners();
    }
}
