/*
 * Starts CreateMemoryCardActivity from the given fragment for a result, so the answer comes back
 * to that fragment's onActivityResult under the request code kind.
 */
package app.listeners;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import xyz.calvevia.android.CreateMemoryCardActivity;

/**
 * The memory card tab's create entry: opens CreateMemoryCardActivity under request code kind.
 */
public final class CreateMemoryCardClickListener2 implements Preference.OnPreferenceClickListener {
    public final Fragment fragment;
    public final int kind;

    public CreateMemoryCardClickListener2(Fragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        fragment.startActivityForResult(new Intent(fragment.getContext(), CreateMemoryCardActivity.class), kind);
        // True marks the click as handled, so the preference takes no default action of its own.
        return true;
    }
}
