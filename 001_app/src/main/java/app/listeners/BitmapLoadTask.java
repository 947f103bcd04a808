/*
 * Decodes an image file off the UI thread, optionally stores the bitmap in a shared LruCache, and
 * then sets it on an ImageView if that view still exists. The path arrives as the first execute
 * parameter; doInBackground runs on a worker thread and onPostExecute on the UI thread.
 */
package app.listeners;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public final class BitmapLoadTask extends AsyncTask {
    /**
     * Held weakly so a pending task does not keep a discarded view alive.
     */
    public WeakReference<ImageView> imageRef;
    public LruCache<String, Bitmap> cache;
    public String cacheKey;

    public BitmapLoadTask(ImageView imageView) {
        this.imageRef   = new WeakReference<>(imageView);
        // Without a cache the key stays null and nothing is cached.
        this.cache      = null;
    }

    public BitmapLoadTask(ImageView imageView, LruCache<String, Bitmap> cache, String cacheKey) {
        this.imageRef   = new WeakReference<>(imageView);
        this.cache      = cache;
        this.cacheKey   = cacheKey;
    }

    @Override
    public final Object doInBackground(Object... params) {
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile((String) params[0]);
            if (null != bitmap) {
                if (cache != null) {
                    synchronized (cache) {
                        cache.put(cacheKey, bitmap);
                    }
                }
            }
        } catch (Exception e) {
            bitmap = null;
        }
        return bitmap;
    }

    @Override
    public final void onPostExecute(Object result) {
        Bitmap bitmap = (Bitmap)result;
        ImageView imageView = imageRef.get();
        if (imageView != null) {
            // A null bitmap, from an unreadable file or a caught exception, is still set here,
            // which clears the view's image.
            imageView.setImageBitmap(bitmap);
        }
    }
}
