/*
 * Shows a game's achievements in a frameless dialog, with a header (game title, unlock summary,
 * progress bar and game icon) above a RecyclerView that has one row per achievement. The
 * constructor sorts the achievement array, and onViewCreated hands it to the adapter. Each time a
 * row is bound, a BadgeLoadTask starts on the thread pool; it downloads a missing badge file,
 * decodes it and posts the bitmap to the row's icon, unless the row has since been rebound. The
 * header values come from NativeLibrary calls made when the view is created and are not refreshed
 * afterwards.
 */
package app.listeners;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import xyz.calvevia.android.Achievement;
import xyz.calvevia.android.FileHelper;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.R;
import xyz.calvevia.android.URLDownloader;

public final class AchievementListFragment extends DialogFragment {

    public static final int DEFAULT_VALUE = 0;

    /**
     * The constructor sorts this array in place, so the caller's array is reordered too. The same
     * array reference is handed to the adapter.
     */
    public final Achievement[] achievements;

    public AchievementAdapter adapter;

    /**
     * Optional, and null means no callback. onDismiss forwards to it before the base class handles
     * the dismissal.
     */
    public DialogInterface.OnDismissListener dismissListener;

    public RecyclerView recyclerView;

    /**
     * The whole row is registered for click and long-click. onLongClick returns false, so a long
     * press is not consumed.
     */
    public static final class AchievementViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        public final View container;

        public AchievementViewHolder(View view) {
            super(view);
            container = view;
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public final void onClick(View v) {
        }

        @Override
        public final boolean onLongClick(View v) {
            return false;
        }

    }

    public static final class AchievementAdapter extends RecyclerView.Adapter {

        public final Achievement[] achievements;
        public final LayoutInflater inflater;
        /**
         * Keyed by badge path. With LruCache's default size of one per entry, at most 128 bitmaps
         * are kept before the least recently used one is evicted. In this code, only BadgeLoadTask
         * writes to it.
         */
        public LruCache<String, Bitmap> imageCache;

        @Override
        public final int getItemViewType(int position) {
            return R.layout.layout_game_list_entry;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            AchievementViewHolder holder = (AchievementViewHolder) viewHolder;
            Achievement achievement = achievements[position];

            // The lock drawable is set first so that a recycled row does not keep the previous
            // achievement's badge while the new one loads. A null badge path leaves the lock in
            // place.
            ImageView icon = holder.container.findViewById(R.id.icon);
            icon.setImageDrawable(holder.container.getContext().getDrawable(R.drawable.ic_baseline_lock_24));
            String badgePath = achievement.getBadgePath();
            if (badgePath != null) {
                // A new task starts on every bind, including a rebind of the same row. The task
                // tags the icon with this path so that a late result from an older bind is
                // dropped.
                BadgeLoadTask task = new BadgeLoadTask(imageCache, icon, achievement.getId(), badgePath);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            TextView textView = holder.container.findViewById(R.id.title);
            textView.setText(achievement.getName());

            textView = holder.container.findViewById(R.id.description);
            textView.setText(achievement.getDescription());

            icon = holder.container.findViewById(R.id.locked_icon);
            icon.setImageDrawable(holder.container.getContext().getDrawable(achievement.isLocked() ? R.drawable.ic_baseline_lock_24 : R.drawable.ic_baseline_lock_open_24));

            textView = holder.container.findViewById(R.id.points);
            // The resource format string receives the point count; for example, a 10-point
            // achievement fills its placeholder with 10.
            String pointsStr = String.format(holder.container.getContext().getString(R.string.achievement_points_format_string), achievement.getPoints());
            textView.setText(pointsStr);
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is ignored, so every row uses the achievement entry layout.
            int layoutId = R.layout.layout_achievement_entry;
            return new AchievementViewHolder(inflater.inflate(layoutId, parent, false));
        }

        @Override
        public final int getItemCount() {
            // A null array is treated as zero rows.
            return achievements != null ? achievements.length : 0;
        }

        public AchievementAdapter(Context context, Achievement[] achievements) {
            imageCache = new LruCache<>(128);
            this.inflater = LayoutInflater.from(context);
            this.achievements = achievements;
        }

    }

    /**
     * Loads one badge off the UI thread. doInBackground may download and save the file and then
     * decodes it, and onPostExecute applies the result on the UI thread.
     */
    public static final class BadgeLoadTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * Held weakly so a running task does not keep a row's view alive after the list is gone;
         * onPostExecute checks for null.
         */
        public WeakReference<ImageView> imageView;
        public String badgePath;
        public LruCache<String, Bitmap> imageCache;
        public int achievementId;

        @Override
        public final void onPostExecute(Bitmap bitmap) {
            ImageView imageView = this.imageView.get();
            // Only apply the bitmap if the view has not been rebound to another badge meanwhile.
            if (imageView != null && imageView.getTag() == badgePath) {
                imageView.setImageBitmap(bitmap);
            }
        }

        /**
         * Returns null on any failure: no URL, a failed download, a failed write or an undecodable
         * file. The outer catch swallows exceptions. If a file already exists at badgePath, it is
         * decoded without any download.
         */
        @Override
        public final Bitmap doInBackground(Void... voids) {
            String TAG = "AchievementListFragment";
            Bitmap bitmap = null;
            try {
                File file = new File(badgePath);
                if (!file.exists()) {
                    Log.i(TAG, FileHelper.format("Badge for achievement %d doesn't exist, downloading to '%s'", achievementId, badgePath));
                    // The badge URL is looked up by achievement id only when the file is missing.
                    String url = NativeLibrary.getCheevoBadgeURL(achievementId);
                    if (url == null) {
                        Log.e(TAG, FileHelper.format("Failed to get URL for achievement %d", achievementId));
                        return bitmap;
                    }

                    Log.i(TAG, FileHelper.format("URL for achievement %d badge: '%s'", achievementId, url));
                    URLDownloader downloader = new URLDownloader(null);
                    if (!downloader.get(url)) {
                        Log.e(TAG, FileHelper.format("Failed to download '%s'", url));
                        return bitmap;
                    }

                    // Mirrors try-with-resources. On a write error the stream is closed, any close
                    // failure is attached as suppressed, and the original error is rethrown to the
                    // handler below.
                    try {
                        FileOutputStream stream = new FileOutputStream(file);

                        try {
                            stream.write(downloader.getData());
                        } catch (Throwable e) {
                            try {
                                stream.close();
                            } catch (Throwable suppressed) {
                                e.addSuppressed(suppressed);
                            }
                            throw e;
                        }

                        stream.close();
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to write file: " + e.toString());
                        // A later load skips the download whenever the file exists, so a partial
                        // file left here would be reused.
                        file.delete();
                        return bitmap;
                    }
                }

                bitmap = BitmapFactory.decodeFile(badgePath);
                if (bitmap != null && imageCache != null) {
                    // Tasks run in parallel on THREAD_POOL_EXECUTOR, so each put is made while
                    // holding the cache's monitor.
                    synchronized (imageCache) {
                        imageCache.put(badgePath, bitmap);
                    }
                }
            } catch (Exception ignored) {
            }
            return bitmap;
        }

        public BadgeLoadTask(LruCache<String, Bitmap> cache, ImageView imageView, int achievementId, String badgePath) {
            this.imageCache = cache;
            this.imageView = new WeakReference<>(imageView);
            this.achievementId = achievementId;
            this.badgePath = badgePath;
            // The tag is set on the calling thread at bind time, which marks the icon with the
            // newest requested path for onPostExecute to compare against.
            imageView.setTag(badgePath);
        }

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame, themed with the emulation overlay style.
        this.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.EmulationActivityOverlay);
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A fresh adapter, and with it a fresh 128-entry cache, is created each time the view is
        // created.
        adapter = new AchievementAdapter(this.getContext(), achievements);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));

        view.findViewById(R.id.close).setOnClickListener(new DialogActionClickListener(this, 0));

        // A null title leaves the layout's default title text.
        String gameTitle = NativeLibrary.getCheevoGameTitle();
        if (gameTitle != null) {
            if (NativeLibrary.isCheevosChallengeModeActive()) {
                // In challenge mode, the title is inserted into the challenge format string.
                gameTitle = String.format(this.getString(R.string.achievement_title_challenge_mode_format_string), gameTitle);
            }

            ((TextView) view.findViewById(R.id.title)).setText(gameTitle);
        }

        int count = NativeLibrary.getCheevoCount();
        int unlocked = NativeLibrary.getUnlockedCheevoCount();
        // The arguments are, in order, unlocked, total, earned points and maximum points. For
        // example, 12, 40, 150, 400 means 12 of 40 achievements, worth 150 of 400 points.
        String summary = String.format(this.getString(R.string.achievement_summary_format_string), unlocked, count, NativeLibrary.getCheevoPointsForGame(), NativeLibrary.getCheevoMaximumPointsForGame());
        ((TextView) view.findViewById(R.id.summary)).setText(summary);

        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        // Max is the achievement count and progress is the unlocked count, so 12 of 40 fills 30%
        // of the bar.
        progressBar.setMax(count);
        progressBar.setProgress(unlocked);

        final ImageView icon = view.findViewById(R.id.icon);
        String gameIconPath = NativeLibrary.getCheevoGameIconPath();
        // Without an icon path, the layout's default icon stays.
        if (gameIconPath != null) {
            BitmapLoadTask task = new BitmapLoadTask(icon);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, gameIconPath);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_achievement_list, container, false);
    }

    /**
     * Requires a non-null array, since Arrays.sort throws NullPointerException on null. Sorting
     * with AchievementComparator happens before the adapter sees the array.
     */
    public AchievementListFragment(Achievement[] achievements) {
        this.achievements = achievements;
        Arrays.sort(achievements, AchievementComparator.INSTANCE);
    }
}
