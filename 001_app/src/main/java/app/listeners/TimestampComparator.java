/*
 * Untyped comparator, shared through one instance, that casts both arguments to SaveState and
 * compares their timestamp fields.
 */
package app.listeners;

import java.util.Comparator;

import xyz.calvevia.android.SaveState;

public final class TimestampComparator implements Comparator {
    public static final TimestampComparator INSTANCE = new TimestampComparator();

    // Orders save states newest first.
    @Override
    public final int compare(Object o1, Object o2) {
        SaveState first = (SaveState) o1;
        // The gap is reduced to -1, 0 or 1 instead of cast to int, so the sign survives gaps wider
        // than an int. For example, o1 at 200 and o2 at 100 gives -100, so o1 sorts first.
        long diff = ((SaveState) o2).timestamp - first.timestamp;
        return diff < 0L ? -1 : diff > 0L ? 1 : 0;
    }
}
