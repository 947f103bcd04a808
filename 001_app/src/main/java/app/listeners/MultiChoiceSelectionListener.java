/*
 * Stores each item's new checked state at its index in the shared array, which must have one slot
 * per dialog item.
 */
package app.listeners;

import android.content.DialogInterface;

public final class MultiChoiceSelectionListener implements DialogInterface.OnMultiChoiceClickListener {
    public final boolean[] checked;

    @Override
    public final void onClick(DialogInterface dialogInterface, int index, boolean isChecked) {
        checked[index] = isChecked;
    }

    public MultiChoiceSelectionListener(boolean[] checked) {
        this.checked = checked;
    }
}
