package app.listeners;

import android.view.View;

import xyz.calvevia.android.InputBindingPreference;

/**
 * A long press on a binding row opens its list of bindings, where one more can be added or all
 * cleared.
 */
public final class InputBindingLongClickListener implements View.OnLongClickListener {
    public final InputBindingPreference preference;

    public InputBindingLongClickListener(InputBindingPreference preference) {
        this.preference = preference;
    }

    @Override
    public final boolean onLongClick(View view) {
        preference.showMultiBindingDialog();
        return true;
    }
}
