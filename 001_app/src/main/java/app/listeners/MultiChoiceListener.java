/*
 * Records each checkbox toggle of a multi-choice dialog into a shared array, so any holder of the
 * same array reads the final choices.
 */
package app.listeners;

import android.content.DialogInterface;

public final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public final boolean[] checked;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i, boolean b) {
        this.checked[i] = b;
    }

    public MultiChoiceListener(boolean[] checked) {
        this.checked = checked;
    }
}
