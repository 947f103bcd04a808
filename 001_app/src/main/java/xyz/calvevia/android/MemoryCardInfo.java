package xyz.calvevia.android;

import android.content.Context;

/**
 * One memory card of the memcards folder, as NativeLibrary lists it: a card file (type 1, size
 * index 1 to 4 for 8 to 64 MB) or a folder card (type 2, size index 0). Sorted by name.
 */
public final class MemoryCardInfo implements Comparable<MemoryCardInfo> {
    public final String name;
    public final int type;
    public final int fileType;

    public MemoryCardInfo(String name, int type, int fileType) {
        this.name = name;
        this.type = type;
        this.fileType = fileType;
    }

    public String getName() {
        return name;
    }

    public String getDescription(Context context) {
        if (type == 2)
            return context.getString(R.string.memory_card_description_folder, name);
        return context.getString(R.string.memory_card_description_file, name, 8 << (fileType - 1));
    }

    @Override
    public int compareTo(MemoryCardInfo other) {
        return name.compareTo(other.name);
    }
}
