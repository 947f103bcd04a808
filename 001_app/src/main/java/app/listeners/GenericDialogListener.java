/*
 * Dialog button handler with three behaviours chosen by kind, each casting the shared target to a
 * different type. Kind 0 marks a progress wait lock as dismissed and closes the dialog. Kind 1
 * closes the dialog and the import task's progress display. Any other kind serves a touchscreen
 * controller's edit menu, where the clicked item index picks the action.
 */
package app.listeners;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import xyz.calvevia.android.AndroidProgressCallback;
import xyz.calvevia.android.R;
import xyz.calvevia.android.TouchscreenController;

public final class GenericDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public GenericDialogListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                ((AndroidProgressCallback.ProgressWaitLock) this.target).dismissed = true;
                dialog.dismiss();
                break;
            case 1: {
                DataImporter.ImportTask importTask = (DataImporter.ImportTask) this.target;
                dialog.dismiss();
                importTask.dismissProgress();
                break;
            }
            default: {
                TouchscreenController controller = (TouchscreenController) this.target;
                // Here which is the menu item index: 0 opacity, 1 button selection, 2 and 3 edit
                // modes, 4 reset, 5 leave edit mode. Any other value does nothing.
                if (which == 0) {
                    Context context = controller.getContext();
                    SeekBar bar = new SeekBar(context);
                    // The slider runs from 0 to 100 and starts at the stored opacity. For example,
                    // 75 puts the thumb three quarters along.
                    bar.setMax(100);
                    bar.setProgress(controller.opacity);
                    // Slider changes go to a SeekBarListener that holds the controller.
                    bar.setOnSeekBarChangeListener(new SeekBarListener(controller));
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.dialog_touchscreen_controller_opacity);
                    builder.setView(bar);
                    builder.setNegativeButton(R.string.dialog_done, DismissClickListener5.INSTANCE);
                    builder.create().show();
                } else if (which == 1) {
                    controller.createButtonSelectionDialog(controller.getContext()).create().show();
                } else if (which == 2) {
                    // The edit mode values 2 and 3 are the same numbers as the menu indexes that
                    // choose them.
                    controller.editMode = 2;
                } else if (which == 3) {
                    controller.editMode = 3;
                } else if (which == 4) {
                    controller.resetToDefaults();
                } else if (which == 5) {
                    controller.exitEditMode();
                }
                break;
            }
        }
    }
}
