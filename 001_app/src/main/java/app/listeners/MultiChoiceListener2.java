/*
 * Records each checkbox change of a multi-choice dialog in a shared array. Index i of the array is
 * the position of the clicked item.
 */
package app.listeners;

import android.content.DialogInterface;

public final class MultiChoiceListener2 implements DialogInterface.OnMultiChoiceClickListener {
	public final boolean[] checked;

	public MultiChoiceListener2(boolean[] checked) {
		this.checked = checked;
	}

	@Override // android.content.DialogInterface.OnMultiChoiceClickListener
	public final void onClick(DialogInterface dialogInterface, int i, boolean isChecked) {
		this.checked[i] = isChecked;
	}
}
