/*
 * Asks for confirmation before deleting a save state. A click builds a yes/no dialog on the
 * adapter's context; the yes button gets a DeleteSaveStateListener for this adapter and save
 * state, and the no button gets a shared dismiss listener. Nothing is deleted by this class
 * itself.
 */
package app.listeners;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import xyz.calvevia.android.R;
import xyz.calvevia.android.SaveState;
import xyz.calvevia.android.SaveStateManagerActivity;

public final class DeleteSaveStateListener2 implements View.OnClickListener {

    public final SaveStateManagerActivity.SaveStateAdapter holder;

    public final SaveState saveState;

    @Override
    public final void onClick(View view) {
        SaveStateManagerActivity.SaveStateAdapter adapter = this.holder;
        AlertDialog.Builder builder = new AlertDialog.Builder(adapter.context);
        builder.setTitle(R.string.confirm_deletion);
        builder.setMessage(R.string.confirm_delete_save_state);
        builder.setPositiveButton(R.string.dialog_yes, new DeleteSaveStateListener(adapter, saveState));
        builder.setNegativeButton(R.string.dialog_no, DismissClickListener4.DISMISS_POSITIVE);
        builder.create().show();
    }

    public DeleteSaveStateListener2(SaveStateManagerActivity.SaveStateAdapter holder, SaveState saveState)
    {
        this.holder = holder;
        this.saveState = saveState;
    }

}
