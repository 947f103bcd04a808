/*
 * Click handler that sets a tri-state preference explicitly to false, as distinct from the unset
 * null state.
 */
package app.listeners;

import android.view.View;

import xyz.calvevia.android.TriStatePreference;

public final class TriStateFalseListener implements View.OnClickListener {
	public final TriStatePreference preference;

	public TriStateFalseListener(TriStatePreference triStatePreference) {
		this.preference = triStatePreference;
	}

	@Override // android.view.View.OnClickListener
	public final void onClick(View view) {
		preference.setState(Boolean.FALSE);
	}
}
