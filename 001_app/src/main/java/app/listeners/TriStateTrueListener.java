package app.listeners;

import android.view.View;

import xyz.calvevia.android.TriStatePreference;

/**
 * Sets an explicit TRUE, the third of the tri-state buttons.
 */
public final class TriStateTrueListener implements View.OnClickListener {
	public final TriStatePreference preference;

	public TriStateTrueListener(TriStatePreference triStatePreference) {
		this.preference = triStatePreference;
	}

	@Override // android.view.View.OnClickListener
	public final void onClick(View view) {
		preference.setState(Boolean.TRUE);
	}
}
