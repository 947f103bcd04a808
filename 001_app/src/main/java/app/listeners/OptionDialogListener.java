/*
 * Dialog button handler with three behaviours chosen by kind. Kind 0 asks the system to let the
 * user pick a document tree. Kind 1 closes the dialog and opens controller settings. Any other
 * kind dismisses a controller binding dialog.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import xyz.calvevia.android.ControllerSettingsActivity;
import xyz.calvevia.android.MainActivity;

public final class OptionDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public OptionDialogListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.target;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // Together, the read and prefix grant flags request access to the picked folder
                // and everything below it.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                try {
                    // Request code 10 identifies this result when it returns to the activity.
                    activity.startActivityForResult(intent, 10);
                } catch (Exception e) {
                    Toast.makeText(activity, "Failed to start ACTION_OPEN_DOCUMENT_TREE intent.", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity) this.target;
                dialog.dismiss();
                activity.startActivity(new Intent(activity, ControllerSettingsActivity.class));
                break;
            }
            default:
                ((ControllerBindingDialog) this.target).dismiss();
                break;
        }
    }
}
