/*
 * A preference holds the memory card file name for one slot, under a key that setSlot() derives
 * from the slot number. Values are read and written through the preference data store when one is
 * set, otherwise through SharedPreferences, and each write calls notifyChanged() so
 * CardSummaryProvider recomputes the summary. A click builds a single-choice dialog: an optional
 * "use global setting" entry (value null), an "empty slot" entry (value ""), then the sorted
 * available cards that no other slot already uses. The values list runs parallel to the dialog
 * rows and is handed to MemoryCardSelectListener.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import java.util.ArrayList;
import java.util.Arrays;

import app.listeners.MemoryCardSelectListener;
import androidx.preference.PreferenceDataStore;
import androidx.preference.PreferenceViewHolder;

public class MemoryCardNamePreference extends Preference {
	/**
	 * Changing it directly does not move the key; setSlot() keeps slot and key in step.
	 */
	public int slot = 0;
	/**
	 * When true, a null card name means "inherit the global value" and is offered as a separate
	 * first choice.
	 */
	public boolean useGlobalSetting = false;

	public MemoryCardNamePreference(Context context) {
		super(context);
        setIconSpaceReserved(false);

		setSummaryProvider(new CardSummaryProvider());
		// Gives the preference a key straight away; callers are expected to call setSlot() with
		// the real slot afterwards.
		setSlot(0);
	}

	@Nullable
	public final String getCardName() {
		// Reads from the store returned by getPreferenceDataStore() when there is one, otherwise from
		// SharedPreferences. Returns null if neither exists.
		final PreferenceDataStore store = getPreferenceDataStore();
		if (store != null)
			return store.getString(getKey(), null);
		final SharedPreferences prefs = getSharedPreferences();
		return (prefs != null ? prefs.getString(getKey(), null) : null);
	}

	public final void setCardName(String value) {
		final PreferenceDataStore store = getPreferenceDataStore();
		if (store != null) {
			store.putString(getKey(), value);
			notifyChanged();
			return;
		}

		final SharedPreferences prefs = getSharedPreferences();
		if (prefs != null) {
			// commit writes synchronously before notifyChanged() runs.
			prefs.edit().putString(getKey(), value).commit();
			notifyChanged();
		}
	}

	public final void setSlot(int value) {
		slot = value;
		setKey(slotKey(slot));
	}

	@Override
	protected void onClick() {
		final MemoryCardInfo[] cards = NativeLibrary.getAvailableMemoryCards(true);

		final ArrayList<String> values = new ArrayList<>();
		final ArrayList<String> descriptions = new ArrayList<>();
		final String currentCard = getCardName();
		// Stays -1, so no row is checked, when the stored name matches none of the listed rows.
		int selectedIndex = -1;
		if (useGlobalSetting) {
			if (currentCard == null)
				selectedIndex = values.size();
			values.add(null);
			descriptions.add(getContext().getString(R.string.game_properties_use_global_setting));
		}
		// An empty name, or a null one without the global option, checks the empty-slot row: index
		// 0 without the global row and index 1 with it.
		if (selectedIndex < 0 && TextUtils.isEmpty(currentCard))
			selectedIndex = values.size();

		values.add("");
		descriptions.add(getContext().getString(R.string.memory_card_empty_slot));

		if (cards != null) {
			// Sorts by the cards' natural order, so MemoryCardInfo must be Comparable.
			Arrays.sort(cards);
			for (final MemoryCardInfo card : cards) {
				final String cardName = card.getName();

				boolean selectedInOtherSlot = false;
				final PreferenceDataStore store = getPreferenceDataStore();
				if (store != null) {
					// Only slots 1 and 2 are compared, skipping this one, e.g. slot 1 checks slot
					// 2 only, and a slot 0 preference checks both.
					for (int i = 1; i <= 2; i++) {
						if (i == slot)
							continue;
						if (TextUtils.equals(store.getString(slotKey(i), null), cardName)) {
							selectedInOtherSlot = true;
							break;
						}
					}
				}

				// SharedPreferences are consulted only when the data store found no match, so a
				// name held in either place hides the card.
				if (!selectedInOtherSlot) {
					final SharedPreferences prefs = getSharedPreferences();
					if (prefs != null) {
						for (int i = 1; i <= 2; i++) {
							if (i == slot)
								continue;
							if (TextUtils.equals(prefs.getString(slotKey(i), null), cardName)) {
								selectedInOtherSlot = true;
								break;
							}
						}
					}
				}

				// Cards in use by another slot are left out, so one file cannot be picked for two
				// slots from this dialog.
				if (!selectedInOtherSlot) {
					if (TextUtils.equals(currentCard, card.getName()))
						selectedIndex = values.size();

					values.add(card.getName());
					descriptions.add(card.getDescription(getContext()));
				}
			}
		}

		final String[] descriptionsArray = new String[descriptions.size()];
		descriptions.toArray(descriptionsArray);

		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(getContext().getString(R.string.memory_card_select_title, slot));
		// selectedIndex indexes both lists alike because every add to values is paired with an add
		// to descriptions.
		builder.setSingleChoiceItems(descriptionsArray, selectedIndex, new MemoryCardSelectListener(this, values));
		builder.create().show();
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);

	}

	public static final class CardSummaryProvider implements Preference.SummaryProvider {
		@Override
		public CharSequence provideSummary(Preference preference) {
			final MemoryCardNamePreference cardPreference = (MemoryCardNamePreference) preference;
			final String cardName = cardPreference.getCardName();
			if (cardPreference.useGlobalSetting && cardName == null)
				return cardPreference.getContext().getString(R.string.game_properties_use_global_setting);

			if (TextUtils.isEmpty(cardName))
				return cardPreference.getContext().getString(R.string.memory_card_empty_slot);

			// A name with no native card info, e.g. a deleted file, shows the "unknown file" text
			// instead of a description.
			final MemoryCardInfo info = NativeLibrary.getMemoryCardInfo(cardPreference.getCardName());
			if (info == null)
				return cardPreference.getContext().getString(R.string.memory_card_unknown_file);
			else
				return info.getDescription(cardPreference.getContext());
		}
	}

	public static String slotKey(int slot) {
		return FileHelper.format("MemoryCards/Slot%d_Filename", slot);
	}
}
