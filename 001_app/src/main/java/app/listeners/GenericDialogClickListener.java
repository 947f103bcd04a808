/*
 * target is cast to a different type for each action, so the object passed in must match the
 * action. Action 0 resumes emulation, action 1 sets a list preference from the picked row, action
 * 2 opens a document picker, and any other action deletes a save state and refreshes its grid
 * cell.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import androidx.preference.ListPreference;

import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.MainActivity;
import xyz.calvevia.android.R;
import xyz.calvevia.android.SaveStateGridFragment;

// Dialog click listener shared by several screens; the action selects the behaviour
public final class GenericDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object target;

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        switch (this.action) {
            default: {
                SaveStateGridFragment.SaveStateViewHolder holder = (SaveStateGridFragment.SaveStateViewHolder)this.target;
                // On a failed delete only a message is shown; on success the cell is redrawn from
                // the state's screenshot, label and date text.
                if (!holder.state.deleteFile(holder.itemView.getContext())) {
                    Toast.makeText(holder.itemView.getContext(), R.string.save_state_manager_failed_to_delete, Toast.LENGTH_LONG).show();
                } else {
                    holder.state.loadScreenshot(holder.image, null);
                    holder.summary.setText(holder.state.label);
                    holder.timestamp.setText(holder.state.dateText);
                }
                return;
            }
            case 1: {
                ListPreference preference = (ListPreference)this.target;
                // The list shows one extra first row meaning no value, so row 0 clears the
                // preference and row n picks entry value n-1. For example, which 2 selects
                // getEntryValues()[1].
                if (which == 0) {
                    preference.setValue(null);
                } else {
                    preference.setValue(String.valueOf(preference.getEntryValues()[which - 1]));
                }
                dialogInterface.dismiss();
                return;
            }
            case 2: {
                MainActivity mainActivity = (MainActivity)this.target;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                // Any MIME type is accepted; the result comes back to MainActivity under request
                // code 3.
                i.setType("*/*");
                i.addCategory(Intent.CATEGORY_OPENABLE);
                mainActivity.startActivityForResult(i, 3);
                return;
            }
            case 0: {
                EmulationActivity emulationActivity = (EmulationActivity)this.target;
                emulationActivity.resumeVM();
                return;
            }
        }
    }

    public GenericDialogClickListener(Object target, int action) {
        this.action = action;
        this.target = target;
    }
}
