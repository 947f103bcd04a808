package app.listeners;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;
import androidx.preference.Preference;

import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.R;
import xyz.calvevia.android.SaveStateGridFragment;

/**
 * As a preference change listener it serves the controller page's multitap switches: the value
 * is stored first, then the pages are rebuilt for the new set of ports. As a popup menu listener it
 * serves a save state slot's load and delete entries.
 */
public final class MenuItemListener implements Preference.OnPreferenceChangeListener, PopupMenu.OnMenuItemClickListener {
    public final Object target;

    public MenuItemListener(Object target) {
        this.target = target;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        final ControllerSettingsFragment parent = ((ControllerSettingsFragment.ControllerFragment) target).parent;
        // Posted, so the rebuild runs after the preference has stored the value this returns for.
        if (parent.dismissListener != null)
            parent.getView().post(parent.dismissListener::onDismiss);
        return true;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        final SaveStateGridFragment.SaveStateViewHolder holder = (SaveStateGridFragment.SaveStateViewHolder) target;
        if (item.getItemId() == R.id.load_state) {
            SaveStateGridFragment.onStateSelected(holder.owner, holder.state);
            return true;
        }
        if (item.getItemId() == R.id.delete_state) {
            holder.state.deleteFile(holder.owner.getContext());
            holder.owner.adapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }
}
