/*
 * Loads cover thumbnails into ImageViews by URL, trying an in-memory LRU, a disk thumbnail cache,
 * bundled asset thumbnails, a second on-disk store named by String.hashCode, and finally an HTTP
 * download. load dedups work per URL in pending and submits Request tasks to a six-thread pool
 * whose priority queue runs the most recent request first. Each Request tries fetch on the URL and
 * then on any fallback URL from a bundled TSV. It caches successes in memory, records failures for
 * a 10-second pause, and posts the result to the main thread. The pending monitor guards pending,
 * failures and every request's view list.
 */
package com.albeto.highsystem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

final class CoverLoader {
    private final Context context;
    private final File directory;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One Request per URL that has been submitted and not yet finished or dropped; later calls for
     * the same URL attach their view to it instead of queuing again.
     */
    private final Map<String, Request> pending = new HashMap<>();
    /**
     * URL to the time of its last failed load; load skips the URL for 10 seconds after that.
     */
    private final Map<String, Long> failures = new HashMap<>();
    /**
     * URL to an alternative URL, read once from the cover_fallbacks.tsv asset.
     */
    private final Map<String, String> fallbacks = new HashMap<>();
    /**
     * Increases on each new or re-queued request, so the latest request carries the highest order.
     */
    private final AtomicLong sequence = new AtomicLong();
    /**
     * Capacity is 8 MiB measured in bitmap bytes via sizeOf. A 256×360 RGB_565 cover is 184,320
     * bytes, so about 45 of them fit.
     */
    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * With an unbounded queue the pool never grows past six threads. Tasks only reach the priority
     * queue once all six are busy, and idle threads die after 30 seconds because core timeout is
     * allowed below.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(6, 6, 30, TimeUnit.SECONDS,
            new PriorityBlockingQueue<Runnable>());

    CoverLoader(Context context) {
        this.context = context.getApplicationContext();
        directory = new File(context.getCacheDir(), "high_thumbnails");
        directory.mkdirs();
        workers.allowCoreThreadTimeOut(true);
        // Each line is "url<TAB>fallback"; the split limit of 2 keeps any later tabs inside the
        // fallback. Lines without a tab are skipped, and a missing asset leaves the map empty.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("cover_fallbacks.tsv"), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split("\t", 2);
                if (parts.length == 2) fallbacks.put(parts[0], parts[1]);
            }
        } catch (IOException ignored) {
        }
    }

    void load(String url, ImageView view) {
        // The tag is set before any early return so that a request still running for the view's
        // previous URL sees a mismatch and leaves this view alone.
        view.setTag(url);
        if (url.isEmpty()) return;
        Bitmap cached = memory.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        synchronized (pending) {
            Long failedAt = failures.get(url);
            // Within 10 seconds of a failure, nothing is submitted and the view keeps whatever
            // image it already shows.
            if (failedAt != null && System.currentTimeMillis() - failedAt < 10_000) return;
            Request request = pending.get(url);
            if (request == null) {
                request = new Request(url, sequence.incrementAndGet());
                request.views.add(new WeakReference<>(view));
                pending.put(url, request);
                workers.execute(request);
            } else {
                request.views.add(new WeakReference<>(view));
                // Re-queue a still-waiting request so it moves to the front.
                if (workers.getQueue().remove(request)) {
                    request.order = sequence.incrementAndGet();
                    workers.execute(request);
                }
            }
        }
    }

    /**
     * SHA-256 of the UTF-8 URL written as 64 lowercase hex characters; "& 0xff" stops sign
     * extension, so byte -1 becomes "ff". The same key names the disk thumbnail and the bundled
     * asset.
     */
    static String cacheKey(String url) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(url.getBytes("UTF-8"));
        StringBuilder key = new StringBuilder();
        for (byte value : digest) key.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return key.toString();
    }

    /**
     * The sources are tried in order: disk thumbnail, bundled asset, hash-named store, network.
     * Any image found after the first step is persisted as the disk thumbnail, so the next call
     * stops at step one. An undecodable thumbnail file is deleted.
     */
    private Bitmap fetch(String url) throws Exception {
        String key = cacheKey(url);
        File cached = new File(directory, key + ".jpg");
        if (cached.isFile()) {
            Bitmap bitmap = BitmapFactory.decodeFile(cached.getAbsolutePath());
            if (bitmap != null) return bitmap;
            cached.delete();
        }
        try (InputStream asset = context.getAssets().open("cover_cache/" + key + ".jpg")) {
            Bitmap bundled = BitmapFactory.decodeStream(asset);
            if (bundled != null) {
                persist(cached, bundled);
                return bundled;
            }
        } catch (IOException ignored) {
        }
        // The file name is the hex of String.hashCode, so a hash of -1 gives "ffffffff.img". When
        // no file exists for the URL, the fallback URL's hash name is tried.
        File stored = new File(new File(context.getCacheDir(), "high_covers"), Integer.toHexString(url.hashCode()) + ".img");
        if (!stored.isFile() && fallbacks.containsKey(url)) {
            stored = new File(new File(context.getCacheDir(), "high_covers"),
                    Integer.toHexString(fallbacks.get(url).hashCode()) + ".img");
        }
        if (stored.isFile()) {
            Bitmap bitmap = decode(stored);
            if (bitmap != null) {
                persist(cached, bitmap);
                return bitmap;
            }
        }

        // Created inside the thumbnail directory and always deleted in finally, whether the
        // download succeeds or throws.
        File temporary = File.createTempFile("cover-", ".tmp", directory);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(7000);
            connection.setUseCaches(true);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android) RetroSystemPS2/1.0");
            // Any status other than 200, redirects included, throws; run swallows it and treats
            // the load as failed.
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[16384];
                int read;
                int total = 0;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // Downloads stop at 5,000,000 bytes.
                    if (total > 5_000_000) throw new IOException("Imagem grande demais");
                    output.write(buffer, 0, read);
                }
            }
            // A body that is not a decodable image yields null, which run treats like a failure
            // before trying the fallback.
            Bitmap bitmap = decode(temporary);
            if (bitmap != null) persist(cached, bitmap);
            return bitmap;
        } finally {
            temporary.delete();
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * A bounds-only pass reads the dimensions, the sample size doubles until the image fits
     * 512×720, and the decode uses RGB_565 at 2 bytes per pixel. The result is then scaled to fit
     * 256×360 with its aspect ratio kept. A 2000×3000 source takes sample 8, giving about 250×375;
     * the scale min(1, 1.024, 0.96) = 0.96 then gives 240×360.
     */
    private Bitmap decode(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        int sample = 1;
        while (bounds.outWidth / sample > 512 || bounds.outHeight / sample > 720) sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) return null;
        float scale = Math.min(1f, Math.min(256f / bitmap.getWidth(), 360f / bitmap.getHeight()));
        if (scale < 1f) {
            Bitmap resized = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            // createScaledBitmap may return its input, so only a distinct source is recycled.
            if (resized != bitmap) bitmap.recycle();
            return resized;
        }
        return bitmap;
    }

    /**
     * Writes a JPEG at quality 85 to a ".tmp" sibling and then renames it, so fetch never decodes
     * a half-written thumbnail. If the rename fails, the temporary file is deleted and nothing is
     * cached.
     */
    private void persist(File destination, Bitmap bitmap) throws IOException {
        File temporary = new File(destination.getPath() + ".tmp");
        try (OutputStream stream = new FileOutputStream(temporary)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream)) {
                throw new IOException("Falha na miniatura");
            }
        }
        if (!temporary.renameTo(destination)) temporary.delete();
    }

    private final class Request implements Runnable, Comparable<Request> {
        final String url;
        final List<WeakReference<ImageView>> views = new ArrayList<>();
        long order;

        Request(String url, long order) {
            this.url = url;
            this.order = order;
        }

        // Higher order (more recent) requests run first.
        @Override
        public int compareTo(Request other) {
            return Long.compare(other.order, order);
        }

        @Override
        public void run() {
            // Drops the request when no attached view still carries this URL as its tag, for
            // example after list rows were rebound. Removing it from pending lets a later load
            // submit it again.
            synchronized (pending) {
                boolean visible = false;
                for (WeakReference<ImageView> reference : views) {
                    ImageView view = reference.get();
                    if (view != null && url.equals(view.getTag())) {
                        visible = true;
                        break;
                    }
                }
                if (!visible) {
                    pending.remove(url);
                    return;
                }
            }

            Bitmap bitmap = null;
            try {
                bitmap = fetch(url);
            } catch (Exception ignored) {
            }
            if (bitmap == null && fallbacks.containsKey(url)) {
                try {
                    bitmap = fetch(fallbacks.get(url));
                } catch (Exception ignored) {
                }
            }
            final Bitmap loaded = bitmap;
            // Only successes enter the memory cache. LruCache synchronizes internally, so this
            // runs outside the pending lock.
            if (loaded != null) memory.put(url, loaded);
            final List<WeakReference<ImageView>> copy;
            synchronized (pending) {
                pending.remove(url);
                if (loaded == null) failures.put(url, System.currentTimeMillis());
                else failures.remove(url);
                // Views are copied under the lock because load can append to the list
                // concurrently.
                copy = new ArrayList<>(views);
            }
            // View updates run on the main thread, and the tag is checked again because a view may
            // have been rebound while fetch ran.
            main.post(() -> {
                for (WeakReference<ImageView> reference : copy) {
                    ImageView view = reference.get();
                    if (view != null && url.equals(view.getTag()) && loaded != null) {
                        view.setImageBitmap(loaded);
                    }
                }
            });
        }
    }
}
