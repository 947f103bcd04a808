/*
 * Handles reset actions from two settings screens, with the owner fragment cast according to kind.
 * For the touchscreen case, the click only opens a confirmation dialog; the yes button passes the
 * parent ControllerSettingsFragment to ResetDialogListener with kind 0, which performs the reset
 * and shows a toast. For any other kind, the general game settings are reset immediately, with no
 * confirmation. The click is always reported as handled.
 */
package app.listeners;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.GameSettingsFragment;
import xyz.calvevia.android.R;

public final class PreferenceClickListener implements Preference.OnPreferenceClickListener {

    /** The fragment whose preference was clicked. */
    public final PreferenceFragmentCompat owner;

    /** A switcher, 0 for the touchscreen layout reset, otherwise the settings reset */
    public final int kind;

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        switch (kind) {
            case 0: {
                // The dialog is built on the parent fragment's context, and the parent is the
                // object the later reset acts on, not this preference fragment.
                ControllerSettingsFragment parent = ((ControllerSettingsFragment.TouchscreenFragment) owner).parent;
                AlertDialog.Builder builder = new AlertDialog.Builder(parent.getContext());
                builder.setTitle(R.string.touchscreen_reset_layout);
                builder.setMessage(R.string.touchscreen_reset_layout_confirm);
                builder.setPositiveButton(R.string.dialog_yes, new ResetDialogListener(parent, 0));
                builder.setNegativeButton(R.string.dialog_cancel, NoOpDismissListener.INSTANCE);
                builder.create().show();
                break;
            }
            default: {
                // The owner must actually be a GeneralSettingsFragment, even though the variable's
                // type is the base class. The reset acts on the owner's parent, with false as its
                // second argument.
                GameSettingsFragment.BaseSettingsFragment fragment = (GameSettingsFragment.GeneralSettingsFragment) owner;
                GameSettingsFragment.resetToDefaults(fragment.parent, false);
            }
        }
        return true;
    }

    public PreferenceClickListener(PreferenceFragmentCompat owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

}
