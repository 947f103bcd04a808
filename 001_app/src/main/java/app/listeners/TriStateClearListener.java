/*
 * Click handler that sets a tri-state preference to null, the unset state that is neither true nor
 * false.
 */
package app.listeners;

import android.view.View;

import xyz.calvevia.android.TriStatePreference;

public final class TriStateClearListener implements View.OnClickListener {
	public final TriStatePreference preference;

	public TriStateClearListener(TriStatePreference triStatePreference) {
		this.preference = triStatePreference;
	}

	@Override // android.view.View.OnClickListener
	public final void onClick(View view) {
		preference.setState(null);
	}
}
