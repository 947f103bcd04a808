/*
 * Builds a cover bitmap for a game path off the UI thread, caches it under the given key, and sets
 * it on the ImageView if the view has not been collected by then.
 */
package app.listeners;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import xyz.calvevia.android.GameListEntry;

public final class CoverGenerateTask extends AsyncTask {
    public final Context context;
    public final LruCache<String, Bitmap> cache;
    /**
     * Weak so a recycled or destroyed view is not kept alive by a task that is still running.
     */
    public final WeakReference<ImageView> imageViewRef;
    public final String cacheKey;
    public final String path;

    public CoverGenerateTask(Context context, LruCache<String, Bitmap> cache, ImageView imageView,
            String cacheKey, String path) {
        this.context        = context;
        this.cache          = cache;
        this.imageViewRef   = new WeakReference<>(imageView);
        this.cacheKey   = cacheKey;
        this.path      = path;
    }

    @Override
    public final Object doInBackground(Object... params) {
        Bitmap bitmap;
        try {
            bitmap = GameListEntry.generateCover(context, path);
            // If generateCover returns null, LruCache.put throws NullPointerException on the null
            // value, and the catch below turns that into a null result.
            if (cache != null){
                synchronized (cache) {
                    cache.put(cacheKey, bitmap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }

    @Override
    public final void onPostExecute(Object result) {
        Bitmap bitmap = (Bitmap)result;
        ImageView imageView = imageViewRef.get();
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
