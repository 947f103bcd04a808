package xyz.calvevia.android;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.InputStream;
import java.util.Locale;

/** Formatting, path and document helpers shared by the front end. */
public final class FileHelper {
    private FileHelper() {}

    /** Locale-independent, so keys and file names come out the same everywhere. */
    public static String format(String format, Object... args) {
        return String.format(Locale.ROOT, format, args);
    }

    /** Null when the document cannot be opened or decoded. */
    public static Bitmap loadBitmapFromUri(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in != null ? BitmapFactory.decodeStream(in) : null;
        } catch (Exception e) {
            Log.e("FileHelper", "Failed to load bitmap from " + uri + ": " + e);
            return null;
        }
    }

    /** The provider's display name, else the URI's last path segment; null when neither exists. */
    public static String getDocumentNameFromUri(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                return cursor.getString(0);
        } catch (Exception e) {
            Log.w("FileHelper", "No display name for " + uri + ": " + e);
        }
        String segment = uri.getLastPathSegment();
        return segment != null ? segment.substring(segment.lastIndexOf('/') + 1) : null;
    }

    /** The text after the name's last dot, e.g. "JPEG" for "Cover.JPEG"; empty without a dot. */
    public static String getPathExtension(String path) {
        int dot = path.lastIndexOf('.');
        return dot < 0 || dot < path.lastIndexOf('/') ? "" : path.substring(dot + 1);
    }

    /** The last path element; for a document URI, that of its decoded document path. */
    public static String getFileNameForPath(String path) {
        String decoded = path.startsWith("content:") ? Uri.decode(path) : path;
        return decoded.substring(decoded.lastIndexOf('/') + 1);
    }
}
