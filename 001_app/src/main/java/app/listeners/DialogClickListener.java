/*
 * Handles a dialog button for two callers, chosen by id. Id 0 confirms the file editor's pending
 * dialog. Any other id clears an input binding preference: it uses the preference's own data store
 * when that store is a FilePreferenceStore, and the default shared preferences when the preference
 * has no store. The summary is refreshed afterwards either way.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.preference.PreferenceDataStore;
import androidx.preference.PreferenceManager;

import xyz.calvevia.android.FileEditorActivity;
import xyz.calvevia.android.InputBindingPreference;

public final class DialogClickListener implements DialogInterface.OnClickListener {

  public final int id;
  public final Object context;

  public DialogClickListener(Object context, int id) {
    this.id = id;
    this.context = context;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    switch (id) {
      case 0:
        ((FileEditorActivity) context).onDialogConfirmed();
        break;
      default:
        InputBindingPreference inputBindingPreference = (InputBindingPreference) context;
        PreferenceDataStore dataStore = inputBindingPreference.getPreferenceDataStore();
        if (dataStore != null) {
          // A data store of any other type is left unchanged, but the summary below is still
          // refreshed.
          if (dataStore instanceof FilePreferenceStore) inputBindingPreference.removeFromStore((FilePreferenceStore) dataStore);
        } else {
          SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(inputBindingPreference.getContext()).edit();
          inputBindingPreference.removeFromEditor(editor);
          // commit() writes synchronously, so the removal is stored before the summary is
          // refreshed.
          editor.commit();
        }
        inputBindingPreference.refreshSummary();
        break;
    }
  }
}
