package xyz.calvevia.android;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Helpers for string-set settings and information rows. */
public final class PreferenceHelpers {
    private PreferenceHelpers() {}

    /** The set under key; a single string stored there reads as a set of one. Null when unset. */
    public static Set<String> getStringSet(SharedPreferences prefs, String key) {
        try {
            return prefs.getStringSet(key, null);
        } catch (ClassCastException e) {
            String value = prefs.getString(key, null);
            return value != null ? Collections.singleton(value) : null;
        }
    }

    /** Adds value to the set under key; false when it was already there. */
    public static boolean addToStringList(SharedPreferences prefs, String key, String value) {
        Set<String> set = getStringSet(prefs, key);
        set = set != null ? new HashSet<>(set) : new HashSet<>();
        if (!set.add(value))
            return false;
        prefs.edit().putStringSet(key, set).commit();
        return true;
    }

    /** Removes value from the set under key; false when it was not there. */
    public static boolean removeFromStringList(SharedPreferences prefs, String key, String value) {
        Set<String> set = getStringSet(prefs, key);
        if (set == null || !set.contains(value))
            return false;
        set = new HashSet<>(set);
        set.remove(value);
        prefs.edit().putStringSet(key, set).commit();
        return true;
    }

    public static void fillInformationPreferenceAndMakeCopyable(PreferenceGroup group, String key, String value) {
        Preference preference = group.findPreference(key);
        if (preference != null)
            fillInformationPreferenceAndMakeCopyable(preference, value);
    }

    /** Shows value as the row's summary; a click copies it to the clipboard. */
    public static void fillInformationPreferenceAndMakeCopyable(Preference preference, String value) {
        preference.setSummary(value);
        preference.setOnPreferenceClickListener(clicked -> {
            Context context = clicked.getContext();
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(clicked.getTitle(), value));
            Toast.makeText(context, "Copied to clipboard.", Toast.LENGTH_SHORT).show();
            return true;
        });
    }

    public static void bindPreferenceClick(PreferenceGroup group, String key, Preference.OnPreferenceClickListener listener) {
        Preference preference = group.findPreference(key);
        if (preference != null)
            preference.setOnPreferenceClickListener(listener);
    }
}
