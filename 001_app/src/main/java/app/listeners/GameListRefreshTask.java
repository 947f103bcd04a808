/*
 * Runnable that refreshes the game list through NativeLibrary with invalidateCache, false and the
 * progress callback. It then fetches the entries, sorts them with the list's TitleComparator, and
 * posts a GameListRefreshRunnable holding the sorted array to the UI thread. The native work runs
 * on whatever thread calls run; only the final hand-off moves to the UI thread.
 */
package app.listeners;

import java.util.Arrays;
import java.util.Objects;

import xyz.calvevia.android.AndroidProgressCallback;
import xyz.calvevia.android.GameList;
import xyz.calvevia.android.GameListEntry;
import xyz.calvevia.android.NativeLibrary;

public final class GameListRefreshTask implements Runnable {
    public final GameList gameList;
    public final boolean invalidateCache;
    public final AndroidProgressCallback progressCallback;

    @Override
    public final void run() {
        AndroidProgressCallback progressCallback = this.progressCallback;
        // Throws NullPointerException before any native work if no list was given.
        Objects.requireNonNull(gameList);
        NativeLibrary.refreshGameList(invalidateCache, false, progressCallback);
        GameListEntry[] gameListEntries = NativeLibrary.getGameListEntries();
        Arrays.sort(gameListEntries, gameList.new TitleComparator());
        gameList.activity.runOnUiThread(new GameListRefreshRunnable(gameList, progressCallback, gameListEntries));
    }

    public GameListRefreshTask(GameList gameList, boolean invalidateCache, AndroidProgressCallback progressCallback) {
        this.gameList = gameList;
        this.invalidateCache = invalidateCache;
        this.progressCallback = progressCallback;
    }
}
