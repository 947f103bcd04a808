/*
 * Click handler that calls adjustFrequency(1) on the owning macro editor sheet.
 */
package app.listeners;

import android.view.View;

public final class PageOpenListener implements View.OnClickListener {
	public final MacroButtonEditorSheet owner;

	public PageOpenListener(MacroButtonEditorSheet macroButtonEditorSheet) {
		this.owner = macroButtonEditorSheet;
	}

	@Override // android.view.View.OnClickListener
	public final void onClick(View view) {
		owner.adjustFrequency(1);
	}
}
