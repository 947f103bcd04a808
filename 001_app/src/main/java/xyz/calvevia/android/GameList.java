/*
 * Holds the scanned game entries, an optional filtered subset and the listeners that redraw when
 * either changes. scanGames hands the refresh to a background task; sortEntries, setSearch and
 * setTypeFilter funnel into applyFilter, which rebuilds the subset and notifies listeners.
 * loadCover serves covers from an LRU cache keyed by game path. On a cache miss it shows the type
 * icon and starts an async load of the cover file, or an async generation when there is no cover.
 */
package xyz.calvevia.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import app.listeners.BitmapLoadTask;
import app.listeners.CoverGenerateTask;
import app.listeners.GameListRefreshTask;

public final class GameList
{
    public interface GameListListener
    {
        void onListUpdated();
    }

    public GameListEntry[] entries;
    public final ArrayList<GameListListener> listeners = new ArrayList<>();
    public final Activity activity;

    /**
     * Null means no filter is active; views test this to decide whether to show this list or
     * entries.
     */
    public ArrayList<GameListEntry> filteredEntries = null;
    /**
     * LruCache counts each bitmap as 1 by default, so this holds up to 100 covers; loadCover reads
     * it under a lock on the cache object.
     */
    public final LruCache<String, Bitmap> bitmapCache = new LruCache<>(100);
    public String searchQuery = null;
    /**
     * Disc is only a starting value; it takes effect once typeFilterEnabled is set, and nothing
     * here clears that flag again.
     */
    public GameListEntry.EntryType typeFilter = GameListEntry.EntryType.Disc;
    public boolean typeFilterEnabled = false;

    public GameList(Activity activity)
    {
        this.activity = activity;
        this.entries = new GameListEntry[0];
    }

    public void notifyListeners()
    {
        // Listeners run synchronously on the calling thread.
        for (GameListListener listener : listeners)
        {
            listener.onListUpdated();
        }
    }

    public void loadCover(GameListEntry entry, ImageView imageView, boolean allowCoverDownload)
    {
        Bitmap cachedImage;
        synchronized (bitmapCache)
        {
            cachedImage = bitmapCache.get(entry.getPath());
        }

        if (cachedImage != null)
        {
            imageView.setImageBitmap(cachedImage);
            return;
        }

        // Show the type icon until a cover is available.
        imageView.setImageDrawable(
                AppCompatResources.getDrawable(activity, entry.getTypeDrawableId(allowCoverDownload)));

        String coverPath = entry.getCoverPath();
        // With no cover file, a cover is generated only when allowed; otherwise the type icon set
        // above stays.
        if (coverPath == null)
        {
            if (allowCoverDownload)
            {
                new CoverGenerateTask(activity, bitmapCache, imageView, entry.getPath(), entry.getTitle())
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            return;
        }

        // The cover file path is the task argument, while the game path is passed as the cache
        // key.
        new BitmapLoadTask(imageView, bitmapCache, entry.getPath()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, coverPath);
    }

    public void scanGames(boolean invalidate)
    {
        final AndroidProgressCallback progressCallback = new AndroidProgressCallback(activity);
        AsyncTask.execute(new GameListRefreshTask(this, invalidate, progressCallback));
    }

    public final class TitleComparator implements Comparator {
        @Override
        public final int compare(Object p1, Object  p2) {
            GameListEntry left = (GameListEntry)p1;
            GameListEntry right = (GameListEntry)p2;
            // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
            return left.getTitle().compareTo(right.getTitle());
        }
    }

    /** Sorts by title after a scan; a filter in use is rebuilt from the new entries. */
    public void sortEntries() {
        Arrays.sort(entries, new TitleComparator());
        if (filteredEntries != null) {
            applyFilter();
        }
    }

    public void setSearch(String query) {
        searchQuery = query;
        applyFilter();
    }

    public void setTypeFilter(GameListEntry.EntryType type) {
        typeFilter = type;
        typeFilterEnabled = true;
        applyFilter();
    }

    /**
     * There are three cases: an active type filter or non-empty query rebuilds the subset; no
     * filter but an existing subset drops it and notifies; otherwise nothing changes and no one is
     * notified. For example, setSearch("") with the type filter off clears a previous search.
     */
    public void applyFilter() {
        if (typeFilterEnabled || (searchQuery != null && searchQuery.length() > 0)) {
            filteredEntries = new ArrayList<GameListEntry>();
        }
        else if (filteredEntries != null) {
            filteredEntries = null;
            notifyListeners();
            return;
        }
        else {
            return;
        }

        for (GameListEntry entry : entries) {
            boolean typeMatch = !typeFilterEnabled || entry.getType() == typeFilter;
            // A null or empty query matches every title, so only the type test applies.
            boolean searchMatch = searchQuery == null || searchQuery.length() == 0 || entry.titleMatchesForSearch(searchQuery);
            if (typeMatch && searchMatch) {
                filteredEntries.add(entry);
            }
        }

        notifyListeners();
    }

    public void addListener(GameListListener listener)
    {
        listeners.add(listener);
    }
}
