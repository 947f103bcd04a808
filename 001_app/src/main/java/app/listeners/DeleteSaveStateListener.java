/*
 * Deletes one save state after a confirmation dialog's button is clicked, keeping the adapter's
 * list and the file on disk in step. The entry is looked up with indexOf on each click, so it is
 * still found after earlier deletions shift its position. If the delete fails, the list stays
 * unchanged and a toast is shown.
 */
package app.listeners;

import android.content.DialogInterface;
import android.widget.Toast;

import xyz.calvevia.android.R;
import xyz.calvevia.android.SaveState;
import xyz.calvevia.android.SaveStateManagerActivity;

public final class DeleteSaveStateListener implements DialogInterface.OnClickListener {

  public final SaveStateManagerActivity.SaveStateAdapter owner;
  public final SaveState entry;

  public DeleteSaveStateListener(SaveStateManagerActivity.SaveStateAdapter owner, SaveState entry) {
    this.owner = owner;
    this.entry = entry;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    SaveStateManagerActivity.SaveStateAdapter adapter = owner;
    SaveState text = entry;

    int index = adapter.saveStates.indexOf(text);
    // A null entry, or one that is no longer in the list, gives index -1. The method then returns
    // without touching any file.
    if (text == null || index < 0) return;

    if (!text.deleteFile(adapter.context)) {
      Toast.makeText(adapter.context, R.string.save_state_manager_failed_to_delete, Toast.LENGTH_LONG).show();
    } else {
      adapter.saveStates.remove(index);
      // Only the one removed row is reported to the adapter, not the whole data set.
      adapter.notifyItemRangeRemoved(index, 1);
      // The game's title and delete-all header go with its last state.
      if (adapter.saveStates.isEmpty()) adapter.context.refreshStates();
    }
  }

}
