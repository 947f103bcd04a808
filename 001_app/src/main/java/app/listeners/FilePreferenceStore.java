/*
 * Backs AndroidX preferences with an INI file, mapping each key "section/name" to an entry in that
 * section. The constructor loads the file into an ini4j Ini; getters read from it and fall back to
 * the caller's default when the entry is missing or cannot be parsed. Each put and remove marks
 * the store dirty and saves the whole file right away, unless beginBatch has been called, in which
 * case endBatch does the save.
 */
package app.listeners;

import android.text.TextUtils;
import android.util.ArraySet;

import androidx.preference.PreferenceDataStore;

import org.ini4j.Config;
import org.ini4j.Ini;
import org.ini4j.InvalidFileFormatException;
import org.ini4j.Profile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

public final class FilePreferenceStore extends PreferenceDataStore {
    public String path;
    public Ini store;
    /**
     * Set when loading or saving throws; only load resets it.
     */
    public boolean hasError = false;
    public boolean dirty = false;
    /**
     * Number of open beginBatch calls; markChanged writes only while it is zero or below.
     */
    public int batchDepth = 0;
    public FilePreferenceStore(String file) {
        path = file;
        load();
    }

    // Keys have the form "section/name".
    public static String parentPath(String key) {
        // With no slash the section is null, so "Speed" gives null while "Main/Speed" gives
        // "Main".
        int i = key.lastIndexOf('/');
        return i >= 0 ? key.substring(0, i) : null;
    }

    public static String baseName(String key) {
        int i = key.lastIndexOf('/');
        // Takes the text after the last slash, so "Main/Speed" gives "Speed"; with no slash, or a
        // slash as the last character as in "Main/", the whole key is returned.
        return i >= 0 && i < key.length() - 1 ? key.substring(i + 1) : key;
    }

    public void load() {
        hasError = false;
        store = new Ini();
        Config options = store.getConfig();
        // Escape processing is off, so backslashes in values are read and written as they are, and
        // multi-option keeps repeated names, which getStringSet reads back as one set.
        options.setEscape(false);
        options.setMultiOption(true);

        try {
            File file = new File(path);
            // A missing file leaves an empty Ini without flagging an error; the first save writes
            // the file out.
            if (file.exists()) {
                this.store.load(file);
            }
        } catch (InvalidFileFormatException ex) {
                ex.printStackTrace();
                hasError = true;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            hasError = true;
        }
    }

    public void save() {
        File file = new File(path);
        try {
            store.store(file);
            // dirty is cleared only on success, so after a failed write a later markChanged or
            // endBatch writes again.
            dirty = false;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            hasError = true;
        }
    }

    // Writes immediately unless a batch is open.
    public void markChanged() {
        dirty = true;
        if (batchDepth <= 0)
            save();
    }

    public void beginBatch() {
        batchDepth++;
    }

    /**
     * An endBatch without a matching beginBatch is ignored, so the depth never goes negative.
     */
    public void endBatch() {
        if (batchDepth <= 0)
            return;
        batchDepth--;
        // Saves whenever there are unsaved changes, even when an outer batch is still open.
        if (dirty)
            save();
    }

    public final boolean remove(String key) {
        String section = parentPath(key);
        String name = baseName(key);
        boolean removed = false;
        Profile.Section s = store.get(section);
        if (s!= null) {
            removed = s.remove(name) != null;
        }
        // Marks the store changed even when nothing was removed, so removing a missing key still
        // triggers a save outside a batch.
        markChanged();
        return removed;
    }

    public final boolean contains(String key) {
        String section = parentPath(key);
        String name = baseName(key);
        return store.get(section, name) != null;
    }

    @Override
    public final boolean getBoolean(String key, boolean defValue) {
        String section = parentPath(key);
        String name = baseName(key);
        String vs = store.get(section, name);
        if (vs == null)
            return defValue;
        // Matching is case-insensitive: "Yes", "TRUE", "enabled" and "1" give true, while any
        // other stored text, such as "on" or "0", gives false rather than the default.
        vs = vs.toLowerCase();

        return
            vs.equals("yes") ||
            vs.equals("true") ||
            vs.equals("enabled") ||
            vs.equals("1");
    }

    @Override
    public final float getFloat(String key, float defValue) {
        float result = defValue;

        String section = parentPath(key);
        String name = baseName(key);
        String vs = store.get(section, name);
        if (vs == null)
            return result;
        try {
            // Text that does not parse, such as "fast", leaves the default in place.
            result = Float.parseFloat(vs);
        } catch (NumberFormatException ex) {}
        return result;
    }

    @Override
    public final int getInt(String key, int defValue) {
        int result = defValue;

        String section = parentPath(key);
        String name = baseName(key);
        String vs = store.get(section, name);
        if (vs == null)
            return result;
        try {
            // Only plain integers parse, so a stored "1.5" or "0x10" returns defValue.
            result = Integer.parseInt(vs);
        } catch (NumberFormatException ex) {}
        return result;
    }

    @Override
    public final String getString(String key, String defValue) {

        String section = parentPath(key);
        String name = baseName(key);
        String result = store.get(section, name);
        if (result == null)
            return defValue;
        return result;
    }

    @Override
    public final Set<String> getStringSet(String key, Set<String> defValue) {
        String section = parentPath(key);
        String name = baseName(key);
        Profile.Section s = store.get(section);
        // Returns the default when the section or name is absent; otherwise every stored value for
        // the name is collected, and duplicates fold into one set entry.
        if (s == null || !s.containsKey(name))
            return defValue;

        Set<String> result = new ArraySet<String>();
        for (String v : s.getAll(name)) {
            result.add(v);
        }

        return result;
    }

    @Override
    public final void putBoolean(String key, boolean value) {
        String section = parentPath(key);
        String name = baseName(key);
        // Stored as "true" or "false", both of which getBoolean reads back correctly.
        store.put(section, name, value ? "true" : "false");
        markChanged();
    }

    @Override
    public final void putFloat(String key, float value) {
        String section = parentPath(key);
        String name = baseName(key);
        store.put(section, name, String.valueOf(value));
        markChanged();
    }

    @Override
    public final void putInt(String key, int value) {
        String section = parentPath(key);
        String name = baseName(key);
        store.put(section, name, String.valueOf(value));
        markChanged();
    }
    

    @Override
    public final void putString(String key, String value) {
        String section = parentPath(key);
        String name = baseName(key);
        // An empty or null value deletes the entry instead of writing an empty one, so a later
        // getString returns the caller's default.
        if (TextUtils.isEmpty(value)) {
            Profile.Section s = store.get(section);
            if (s != null)
                s.remove(name);
        } else {
            store.put(section, name, value);
        }
        markChanged();
    }

    @Override
    public final void putStringSet(String key, Set <String> value) {
        // Null means delete: remove drops the entry and also marks the store changed.
        if (value == null) {
            remove(key);
            return;
        }
        String section = parentPath(key);
        String name = baseName(key);
        Profile.Section s = store.get(section);
        if (s == null) {
            s = store.add(section);
        }
        ArrayList<String> values = new ArrayList<String>();
        for (String v : value) {
            values.add(v);
        }
        // Stores the list as the values for the name, which multi-option mode writes as repeated
        // entries.
        s.putAll(name, values);
        markChanged();
    }

}
