/*
 * Handles a tap in a memory card list: the tapped position indexes the items list, and that entry
 * is taken as the card name, set on the preference, after which the dialog is closed.
 */
package app.listeners;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Objects;

import xyz.calvevia.android.MemoryCardNamePreference;

public final class MemoryCardSelectListener implements DialogInterface.OnClickListener {
    public final MemoryCardNamePreference owner;
    public final ArrayList items;

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int i) {
        final MemoryCardNamePreference owner = this.owner;
        final ArrayList items = this.items;
        Objects.requireNonNull(owner);
        // The list must be in the same order as the dialog's entries, since i is a position in the
        // dialog.
        final String cardName = (String)items.get(i);
        owner.setCardName(cardName);
        dialogInterface.dismiss();
    }

    public MemoryCardSelectListener(final MemoryCardNamePreference owner, final ArrayList items) {
        this.owner = owner;
        this.items = items;
    }
}
