/*
 * Cancel button of an import dialog: it closes that dialog and then the task's progress dialog,
 * which ends the run without touching the remaining items.
 */
package app.listeners;

import android.content.DialogInterface;

public final class ImportCancelListener implements DialogInterface.OnClickListener {
	public final DataImporter.ImportTask task;

	public ImportCancelListener(DataImporter.ImportTask importTask) {
		this.task = importTask;
	}

	@Override // android.content.DialogInterface.OnClickListener
	public final void onClick(DialogInterface dialogInterface, int i) {
		dialogInterface.dismiss();
		task.dismissProgress();
	}
}
