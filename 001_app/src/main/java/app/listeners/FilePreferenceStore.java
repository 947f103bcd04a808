package app.listeners;

import android.text.TextUtils;
import android.util.ArraySet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

/**
 * Settings kept in a file at path; each key is split at its last '/' into section and name.
 */
public final class FilePreferenceStore extends i1.e_2  {
    public String path;
    public j6.h_2 store;
    public boolean hasError = false;
    public boolean dirty = false;
    public int batchDepth = 0;
    public FilePreferenceStore(String file) {
        path = file;
        load();
    }

    // Keys have the form "section/name".
    public static String parentPath(String key) {
        // "Pad1/Cross" gives section "Pad1", "a/b/c" gives "a/b", and a key without '/' gives
        // null.
        int i = key.lastIndexOf('/');
        return i >= 0 ? key.substring(0, i) : null;
    }

    public static String baseName(String key) {
        int i = key.lastIndexOf('/');
        // A key without '/' or ending in '/' is returned whole, so "Pad1/" stays "Pad1/".
        return i >= 0 && i < key.length() - 1 ? key.substring(i + 1) : key;
    }

    public void load() {
        // Each load starts from an empty store. A missing file is not an error and leaves the
        // store empty.
        hasError = false;
        store = new j6.h_2();
        j6.g_2 options = store.l;
        options.l = false;
        options.w = true;

        try {
            File file = new File(path);
            if (file.exists()) {
                this.store.o(file);
            }
        } catch (j6.i_2 ex) {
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
            store.p(file);
            // dirty clears only on success; a failed write leaves it set and sets hasError.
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

    public void endBatch() {
        // Unbalanced calls are ignored, so batchDepth never goes negative.
        if (batchDepth <= 0)
            return;
        batchDepth--;
        // This saves whenever dirty, even if an outer batch is still open.
        if (dirty)
            save();
    }

    public final boolean remove(String key) {
        String section = parentPath(key);
        String name = baseName(key);
        boolean removed = false;
        j6.l_2 s = store.get(section);
        if (s!= null) {
            removed = s.remove(name) != null;
        }
        // The store is marked changed even when nothing was removed, so a write still follows.
        markChanged();
        return removed;
    }

    public final boolean contains(String key) {
        String section = parentPath(key);
        String name = baseName(key);
        return store.e(section, name) != null;
    }

    @Override
    public final boolean a(String key, boolean defValue) {
        String section = parentPath(key);
        String name = baseName(key);
        String vs = store.e(section, name);
        if (vs == null)
            return defValue;
        // The match is case-insensitive, so "Yes", "TRUE" and "1" give true. Any other stored
        // value, such as "0" or "on", gives false, not defValue.
        vs = vs.toLowerCase();

        return
            vs.equals("yes") ||
            vs.equals("true") ||
            vs.equals("enabled") ||
            vs.equals("1");
    }

    @Override
    public final float b(String key, float defValue) {
        float result = defValue;

        String section = parentPath(key);
        String name = baseName(key);
        String vs = store.e(section, name);
        if (vs == null)
            return result;
        try {
            result = Float.parseFloat(vs);
        } catch (NumberFormatException ex) {}
        return result;
    }

    @Override
    public final int c(String key, int defValue) {
        int result = defValue;

        String section = parentPath(key);
        String name = baseName(key);
        String vs = store.e(section, name);
        if (vs == null)
            return result;
        try {
            result = Integer.parseInt(vs);
        } catch (NumberFormatException ex) {}
        return result;
    }

    @Override
    public final String d(String key, String defValue) {

        String section = parentPath(key);
        String name = baseName(key);
        String result = store.e(section, name);
        if (result == null)
            return defValue;
        return result;
    }

    @Override
    public final Set<String> e(String key, Set<String> defValue) {
        String section = parentPath(key);
        String name = baseName(key);
        j6.l_2 s = store.get(section);
        if (s == null || !s.containsKey(name))
            return defValue;

        // A fresh set each call, so changing it leaves the store untouched.
        Set<String> result = new ArraySet<String>();
        for (String v : s.g(name)) {
            result.add(v);
        }

        return result;
    }

    @Override
    public final void f(String key, boolean value) {
        String section = parentPath(key);
        String name = baseName(key);
        // Stored as "true" or "false", both of which a reads back correctly.
        store.n(section, name, value ? "true" : "false");
        markChanged();
    }

    @Override
    public final void g(String key, float value) {
        String section = parentPath(key);
        String name = baseName(key);
        store.n(section, name, String.valueOf(value));
        markChanged();
    }

    @Override
    public final void h(String key, int value) {
        String section = parentPath(key);
        String name = baseName(key);
        store.n(section, name, String.valueOf(value));
        markChanged();
    }
    

    @Override
    public final void i(String key, String value) {
        String section = parentPath(key);
        String name = baseName(key);
        // Null or empty removes the name rather than storing "".
        if (TextUtils.isEmpty(value)) {
            j6.l_2 s = store.get(section);
            if (s != null)
                s.remove(name);
        } else {
            store.n(section, name, value);
        }
        markChanged();
    }

    @Override
    public final void j(String key, Set <String> value) {
        // Null removes the key entirely.
        if (value == null) {
            remove(key);
            return;
        }
        String section = parentPath(key);
        String name = baseName(key);
        j6.j_2 s = store.get(section);
        if (s == null) {
            s = store.d(section);
        }
        ArrayList<String> values = new ArrayList<String>();
        for (String v : value) {
            values.add(v);
        }
        s.k(name, values);
        markChanged();
    }

}
