package app.listeners;

import android.content.DialogInterface;

import xyz.calvevia.android.FileEditorActivity;

// Dialog click listener that closes the file editor without a result
public final class FileEditorDismissListener implements DialogInterface.OnClickListener {
    public final FileEditorActivity activity;

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // 0 is Activity.RESULT_CANCELED, so the caller sees the edit as cancelled.
        this.activity.setResult(0);
        this.activity.finish();
    }

    public FileEditorDismissListener(FileEditorActivity activity) {
        this.activity = activity;
    }
}
