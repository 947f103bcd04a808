/*
 * Swaps the card names of the first two entries in the MemoryCardNamePreference array held
 * statically by the memory card settings fragment. Neither kind nor the clicked preference is
 * used.
 */
package app.listeners;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import xyz.calvevia.android.MemoryCardNamePreference;
import xyz.calvevia.android.SettingsCollectionFragment;

/**
 * The memory card tab's swap entry: the cards of slot 1 and slot 2 change places.
 */
public final class SwapMemoryCardsClickListener implements Preference.OnPreferenceClickListener {
    public final Fragment fragment;
    public final int kind;

    public SwapMemoryCardsClickListener(Fragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        MemoryCardNamePreference[] slots = SettingsCollectionFragment.MemoryCardSettingsFragment.cardPreferences;
        // Slot 0's name is saved before it is overwritten; without it, both slots would end up
        // naming slot 1's card.
        String first = slots[0].getCardName();
        slots[0].setCardName(slots[1].getCardName());
        slots[1].setCardName(first);
        return true;
    }
}
