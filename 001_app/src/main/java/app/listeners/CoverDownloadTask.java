/*
 * Runnable meant for a background thread: it hands the URL list to the native cover downloader,
 * which reports through the progress callback, then posts an EvictCacheTask with the same
 * fragment, callback and activity to the UI thread.
 */
package app.listeners;

import androidx.fragment.app.FragmentActivity;

import java.util.Objects;

import xyz.calvevia.android.AndroidProgressCallback;
import xyz.calvevia.android.NativeLibrary;

public final class CoverDownloadTask implements Runnable {
    public final AndroidProgressCallback callback;
    public final FragmentActivity host;
    public final DownloadCoversFragment fragment;
    public final String[] urls;

    @Override
    public final void run() {
        final DownloadCoversFragment fragment = this.fragment;
        final AndroidProgressCallback callback = this.callback;
        final FragmentActivity host = this.host;
        Objects.requireNonNull(fragment);
        // The UI-thread step is posted only after this call returns.
        NativeLibrary.downloadCovers(this.urls, callback);
        host.runOnUiThread(new EvictCacheTask(fragment, callback, host));
    }

    public CoverDownloadTask(final DownloadCoversFragment fragment, final String[] urls, final AndroidProgressCallback callback, final FragmentActivity host) {
        this.fragment = fragment;
        this.urls = urls;
        this.callback = callback;
        this.host = host;
    }
}
