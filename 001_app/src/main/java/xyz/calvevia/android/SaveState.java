/*
 * Describes one save-state slot and loads its screenshot thumbnail. listSaveStates probes slot
 * files 0 to 10 through NativeLibrary and builds one entry per slot whether or not the file
 * exists. A missing file gets a null path, zero size and timestamp, and a not-present date text.
 * hasFile and deleteFile share the mutable path field, which deleteFile sets to null after a
 * delete. loadScreenshot tags an ImageView with the slot's path and starts ScreenshotLoadTask,
 * which reads the image off the UI thread, can share bitmaps through an LruCache, and sets the
 * bitmap only if the view still carries that tag.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SaveState {
    public final int slot;
    public final long size;
    public final long timestamp;
    public String path;
    public final String label;
    public String dateText;

    /**
     * Matches a bare file name: group 1 is a run of non-space characters, then a space, eight hex
     * digits in parentheses, one more character, a two-digit slot or "resume", and ".p2s". For
     * "ABC-123 (0F1E2D3C).05.p2s", group 1 is "ABC-123".
     */
    public static final Pattern filenamePattern = Pattern.compile("^([^ ]+) \\(([A-Fa-f0-9]{8})\\).([0-9]{2}|resume)\\.p2s$");

    public boolean hasFile() {
        return this.path != null;
    }

    /**
     * Only valid when hasFile() is true, as Paths.get throws on a null path; returns null when the
     * file name does not fit filenamePattern.
     */
    public String getSerial() {
        // Figure out the serial
        Path name = Paths.get(this.path);
        String filename = name.getFileName().toString();
        Matcher m = SaveState.filenamePattern.matcher(filename);

        if (!m.matches())
            return null;

        return m.group(1);
    }

    public SaveState(int slot, long size, long timestamp, String path, String label, String dateText) {
        this.slot = slot;
        this.size = size;
        this.timestamp = timestamp;
        this.path = path;
        this.label = label;
        this.dateText = dateText;
    }

    public static List<SaveState> listSaveStates(Context context, String serial, int crc) {
        List<SaveState> result = new ArrayList<SaveState>();
        // FULL date with MEDIUM time, in the device's default locale.
        DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM);

        // Inclusive bound, so slots 0 through 10 give 11 entries in slot order.
        for (int i = 0; i <= 10; i++) {
            String path = NativeLibrary.getSaveStatePath(serial, crc, i).toString();
            File file = new File(path);
            boolean exists = file.exists();
            String label;
            // Slot 0 gets the quick-save label and slots 1 to 10 a numbered label.
            if (i < 0) {
                label = context.getString(R.string.save_slot_resume_save);
            } else if (i > 0) {
                label = context.getString(R.string.save_slot_n, i);
            } else {
                label = context.getString(R.string.save_slot_quick_save);
            }

            if (exists) {
                long dateMillis = file.lastModified();
                String dateText = fmt.format(new Date(dateMillis));
                result.add(new SaveState(i, file.length(), dateMillis, path, label, dateText));
            } else {
                // A missing slot still gets an entry so every slot is listed; its null path makes
                // hasFile() false.
                result.add(new SaveState(i, 0, 0, null, label, context.getString(R.string.save_slot_not_present)));
            }
        }

        return result;
    }

    /**
     * Needs a non-null path, since new File(null) throws; size and timestamp are final and keep
     * their old values after a delete.
     */
    public boolean deleteFile(Context context) {
        File file = new File(this.path);

        if (file.exists() && file.delete()) {
            this.path = null;
            this.dateText = context.getString(R.string.save_slot_not_present);
            return true;
        }

        return false;
    }

    public static final class ScreenshotLoadTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Held weakly so a pending task does not keep a discarded view alive.
         */
        public WeakReference<ImageView> viewRef;
        public LruCache<String, Bitmap> cache;
        public String path;

        public ScreenshotLoadTask(ImageView view, LruCache<String, Bitmap> cache, String path)
        {
            this.viewRef = new WeakReference<>(view);
            this.cache = cache;
            this.path = path;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            // Without a cache every call reads the screenshot anew.
            if (this.cache == null) {
                return NativeLibrary.readSaveStateScreenshot(this.path);
            }

            synchronized (this.cache) {
                Bitmap cached = this.cache.get(this.path);
                if (cached != null) {
                    return cached;
                }
            }

            // Read outside the lock so a slow read does not block other tasks on the same cache;
            // the second lookup below prefers a bitmap another task stored meanwhile, so one
            // bitmap per path stays cached.
            Bitmap bitmap = NativeLibrary.readSaveStateScreenshot(this.path);
            if (bitmap == null) return null;

            synchronized (this.cache) {
                Bitmap cached = this.cache.get(this.path);
                if (cached != null) return cached;

                this.cache.put(this.path, bitmap);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap == null) return;

            ImageView view = this.viewRef.get();
            if (view == null) return;

            synchronized (view) {
                // Views are recycled; the tag check drops the result when the view has since been
                // bound to a different path.
                if (this.path.equals(view.getTag()))
                    view.setImageBitmap(bitmap);
            }
        }
    }

    public void loadScreenshot(ImageView view, LruCache<String, Bitmap> cache) {
        // Placeholder and tag are set before the task starts, so a stale task fails the tag check;
        // a null path leaves the placeholder and a null tag.
        synchronized (view) {
            view.setImageDrawable(view.getContext().getDrawable(R.drawable.ic_placeholder));
            view.setTag(this.path);
            if (this.path == null)
                return;
            new ScreenshotLoadTask(view, cache, this.path)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.path);
        }
    }
}
