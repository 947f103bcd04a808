/*
 * Calls updateTriggerText on the owning macro editor when a dialog closes, so the trigger text is
 * refreshed however the dialog was closed.
 */
package app.listeners;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnDismissListener {
	public final MacroButtonEditorSheet owner;

	public DismissListener(MacroButtonEditorSheet macroButtonEditorSheet) {
		this.owner = macroButtonEditorSheet;
	}

	@Override // android.content.DialogInterface.OnDismissListener
	public final void onDismiss(DialogInterface dialogInterface) {
		owner.updateTriggerText();
	}
}
