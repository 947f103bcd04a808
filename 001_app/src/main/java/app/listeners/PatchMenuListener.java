/*
 * Handles the patches menu during emulation, where the clicked index picks the action. 0 shows the
 * add-patch-code dialog, 1 opens the game's pnach file in the file editor, 2 asks to confirm
 * clearing patches, 3 flips the cheats setting and applies it, and 4 just resumes. Every index
 * except 0 and 2 calls resumeVM, except when index 1 finds no pnach file.
 */
package app.listeners;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.nio.file.Path;

import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.FileEditorActivity;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.R;

public final class PatchMenuListener implements DialogInterface.OnClickListener {
    public final EmulationActivity activity;
    public final boolean enableCheats;

    public PatchMenuListener(EmulationActivity activity, boolean enableCheats) {
        this.activity = activity;
        this.enableCheats = enableCheats;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        EmulationActivity activity = this.activity;
        if (which == 0) {
            AddPatchCodeDialogFragment fragment = new AddPatchCodeDialogFragment();
            // The same listener is stored on the fragment, so both its onViewCreated and its
            // cancel button can use it.
            EmulationDismissListener dismissListener = new EmulationDismissListener(activity);
            fragment.dismissListener = dismissListener;
            // getDialog() can be null before show(), hence the check.
            Dialog fragmentDialog = fragment.getDialog();
            if (fragmentDialog != null) {
                fragmentDialog.setOnDismissListener(dismissListener);
            }
            fragment.clickListener = new ActivityLaunchClickListener(activity, 0);
            fragment.show(activity.getSupportFragmentManager(), "fragment_add_patch_code");
        } else if (which == 1) {
            GameInfo gameInfo = NativeLibrary.getGameInfo();
            Path path;
            if (gameInfo != null) {
                // getPnachPath returns null for a zero CRC, so an unknown game ends up at the
                // not-found toast below.
                path = gameInfo.getPnachPath();
            } else {
                path = null;
            }
            if (path == null) {
                Toast.makeText(activity, R.string.patches_menu_pnach_not_found, Toast.LENGTH_LONG).show();
            } else {
                // Emulation resumes before the editor opens. Request code 2 tags the editor's
                // result.
                activity.resumeVM();
                Intent intent = new Intent(activity, FileEditorActivity.class);
                intent.setData(Uri.fromFile(path.toFile()));
                activity.startActivityForResult(intent, 2);
            }
        } else if (which == 2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.confirm_clear);
            builder.setMessage(R.string.patches_menu_confirm_clear_message);
            builder.setPositiveButton(R.string.dialog_yes, new DeletePatchesDialogListener(activity));
            builder.setNegativeButton(R.string.dialog_no, new EmulationDialogListener(activity));
            builder.create().show();
        } else if (which == 3) {
            SharedPreferences.Editor editor = activity.preferences.edit();
            // This stores the inverse of the flag captured when the menu was built. For example,
            // cheats on at build time means this click turns them off.
            editor.putBoolean("EmuCore/EnableCheats", !enableCheats);
            editor.apply();
            // The new value is pushed to the emulator core before resuming.
            NativeLibrary.applySettings();
            activity.resumeVM();
        } else if (which == 4) {
            activity.resumeVM();
        }
    }
}
