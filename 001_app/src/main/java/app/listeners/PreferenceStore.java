/*
 * Copies preference values key by key from a source to a destination. Each side is either a
 * FilePreferenceStore or the default SharedPreferences: a non-null remoteReader replaces reads
 * from prefs, and a non-null remoteWriter replaces writes through editor. The constructor opens
 * the writer's batch, and SharedPreferences is loaded unless both remote sides exist. Each put
 * method reads the current value, with fallbacks for a key stored under another type, and then
 * writes it or removes the key. No method here commits the editor or ends the batch.
 */
package app.listeners;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

public final class PreferenceStore {
  public final FilePreferenceStore remoteReader;
  public final FilePreferenceStore remoteWriter;
  public final SharedPreferences prefs;
  public final SharedPreferences.Editor editor;
  public boolean usingRemote = false;

  public PreferenceStore(Context context, FilePreferenceStore remoteReader, FilePreferenceStore remoteWriter) {
    this.remoteReader = remoteReader;
    this.remoteWriter = remoteWriter;

    if (hasRemoteWriter()) {
      remoteWriter.beginBatch();
      usingRemote = true;
    }

    // prefs and editor are null only when both remote stores are given. With one remote side, the
    // local store covers the other; for example, a reader alone gives remote reads and local
    // writes.
    if (hasRemoteReader() && hasRemoteWriter()) {
      this.prefs = null;
      this.editor = null;
    } else {
      this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
      this.editor = prefs.edit();
    }
  }

  public final void copyStringSet(String key) {
    Set<String> toPut;
    // When the key holds another type, getStringSet throws. A single stored string is then wrapped
    // as a one-element set.
    if (!hasRemoteReader()) {
      try {
        toPut = prefs.getStringSet(key, null);
      } catch (Exception ex) {
        try {
          String foundString = prefs.getString(key, null);
          if (foundString != null) {
            toPut = new HashSet<>();
            toPut.add(foundString);
          } else {
            toPut = null;
          }
        } catch (Exception ignored) {
          toPut = null;
        }
      }
    } else {
      toPut = remoteReader.getStringSet(key, null);
    }

    // A missing value removes the key from the destination instead of writing null, so no stale
    // entry is left there.
    if (hasRemoteWriter()) {
      if (toPut != null) remoteWriter.putStringSet(key, toPut);
      else remoteWriter.remove(key);
    } else if (toPut != null) {
      editor.putStringSet(key, toPut);
    } else {
      editor.remove(key);
    }
  }

  public final void putString(String key, String defaultVal) {
    // getString below does the reading and its fallback, so this method only chooses where to
    // write.
    String toPut = getString(key, defaultVal);
    if (hasRemoteWriter()) {
      if (toPut != null) remoteWriter.putString(key, toPut);
      else remoteWriter.remove(key);
    } else if (toPut != null) {
      editor.putString(key, toPut);
    } else {
      editor.remove(key);
    }
  }

  public final void putFloat(String key, float defaultVal) {
    float toPut;
    // Fallback order when the key holds another type: float first, then int widened (5 becomes
    // 5.0f), then a string parsed with Float.valueOf. If the text does not parse, defaultVal is
    // used.
    if (!hasRemoteReader()) {
      try {
        toPut = prefs.getFloat(key, defaultVal);
      } catch (Exception ex) {
        try {
          toPut = (float) prefs.getInt(key, 0);
        } catch (Exception ignored) {
          try {
            toPut = Float.valueOf(prefs.getString(key, ""));
          } catch (Exception ignored2) {
            toPut = defaultVal;
          }
        }
      }
    } else {
      toPut = remoteReader.getFloat(key, defaultVal);
    }
    if (hasRemoteWriter()) remoteWriter.putFloat(key, toPut);
    else editor.putFloat(key, toPut);
  }

  public final boolean hasRemoteReader() {
    return remoteReader != null;
  }

  public final void putInt(String key, int defaultVal) {
    int toPut;
    // Same chain as for floats. A stored float is truncated toward zero, so 2.9f becomes 2, and a
    // numeric string is parsed with Integer.valueOf.
    if (!hasRemoteReader()) {
      try {
        toPut = prefs.getInt(key, defaultVal);
      } catch (Exception ex) {
        try {
          toPut = (int) prefs.getFloat(key, 0.f);
        } catch (Exception ignored) {
          try {
            toPut = Integer.valueOf(prefs.getString(key, ""));
          } catch (Exception ignored2) {
            toPut = defaultVal;
          }
        }
      }
    } else {
      toPut = remoteReader.getInt(key, defaultVal);
    }
    if (hasRemoteWriter()) remoteWriter.putInt(key, toPut);
    else editor.putInt(key, toPut);
  }

  public final void putBoolean(String key, boolean defaultVal) {
    boolean toPut;
    // A boolean stored as a string goes through Boolean.valueOf. Any text other than "true" (case
    // ignored) gives false, not defaultVal.
    if (!hasRemoteReader()) {
      try {
        toPut = prefs.getBoolean(key, defaultVal);
      } catch (Exception ex) {
        try {
          toPut = Boolean.valueOf(prefs.getString(key, ""));
        } catch (Exception ignored) {
          toPut = defaultVal;
        }
      }
    } else {
      toPut = remoteReader.getBoolean(key, defaultVal);
    }
    if (hasRemoteWriter()) remoteWriter.putBoolean(key, toPut);
    else editor.putBoolean(key, toPut);
  }

  public final String getString(String key, String defaultVal) {
    if (!hasRemoteReader()) {
      try {
        // Only a ClassCastException is caught. A key that holds another type then reads as
        // defaultVal.
        return prefs.getString(key, defaultVal);
      } catch (ClassCastException ex) {
        // do nothing
      }
      return defaultVal;
    } else {
      // With a null default, an absent remote key gives null, which putString turns into a remove.
      if (defaultVal != null || remoteReader.contains(key)) {
        return remoteReader.getString(key, defaultVal);
      } else {
        return null;
      }
    }
  }

  public final boolean hasRemoteWriter() {
    return remoteWriter != null;
  }
}
