/*
 * Task run when cover downloading ends. It closes the progress dialog, empties the host game
 * list's bitmap cache and then asks the host to rescan games, passing false. The steps run in that
 * order on whatever thread runs the task.
 */
package app.listeners;

import java.util.Objects;

import xyz.calvevia.android.AndroidProgressCallback;
import xyz.calvevia.android.GameList;

public final class EvictCacheTask implements Runnable {
    public final DownloadCoversFragment fragment;
    public final AndroidProgressCallback progressDialog;
    public final androidx.fragment.app.FragmentActivity activity;

    public EvictCacheTask(DownloadCoversFragment downloadCoversFragment, AndroidProgressCallback androidProgressCallback, androidx.fragment.app.FragmentActivity activity) {
        this.fragment = downloadCoversFragment;
        this.progressDialog = androidProgressCallback;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        DownloadCoversFragment downloadCoversFragment = this.fragment;
        Objects.requireNonNull(downloadCoversFragment);
        // Any exception from dismissing is swallowed, so the cache is still cleared and the rescan
        // still runs.
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
        }
        GameList gameList = downloadCoversFragment.host;
        // Holds the cache object's own monitor during eviction; other code that synchronizes on
        // the same object waits until eviction ends.
        synchronized (gameList.bitmapCache) {
            gameList.bitmapCache.evictAll();
        }
        // The rescan starts only after the cache is empty.
        downloadCoversFragment.host.scanGames(false);
    }
}
