/*
 * On the dialog's confirm button, joins the names of every checked entry into one binding string
 * and saves it under the macro editor's binds key, either in its file store or in shared
 * preferences, then refreshes the shown binding text.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.Objects;

public final class MultiChoiceSaveListener implements DialogInterface.OnClickListener {
    public final boolean[] checked;
    public final String[] names;
    public final MacroButtonEditorSheet owner;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        final MacroButtonEditorSheet owner = this.owner;
        final String[] names = this.names;
        final boolean[] checked = this.checked;
        Objects.requireNonNull(owner);
        // names and checked are parallel arrays; for example, names {"A","B","C"} with checked
        // {true,false,true} gives "A & C".
        final StringBuilder sb = new StringBuilder();
        for (int j = 0; j < names.length; ++j) {
            if (checked[j]) {
                if (sb.length() > 0) {
                    sb.append(" & ");
                }
                sb.append(names[j]);
            }
        }
        if (owner.settingsStore != null) {
            // When nothing is checked the key is removed rather than set to an empty string.
            if (sb.length() == 0) {
                owner.settingsStore.remove(owner.bindsKey());
            }
            else {
                owner.settingsStore.putString(owner.bindsKey(), sb.toString());
            }
        } else {
            final SharedPreferences.Editor edit = owner.getPreferences().edit();
            if (sb.length() == 0) {
                edit.remove(owner.bindsKey());
            }
            else {
                edit.putString(owner.bindsKey(), sb.toString());
            }
            // commit saves synchronously, so the write has finished before updateBindsText runs.
            edit.commit();
        }
        owner.updateBindsText();
    }

    public MultiChoiceSaveListener(final MacroButtonEditorSheet owner, final String[] names, final boolean[] checked) {
        this.owner = owner;
        this.names = names;
        this.checked = checked;
    }
}
