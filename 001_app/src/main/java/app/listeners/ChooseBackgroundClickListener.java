/*
 * Dialog button handler that opens the system content picker for any openable image and then
 * closes the dialog. The chosen image is delivered to the activity's onActivityResult under
 * request code 9.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.Intent;

import java.util.Objects;

import xyz.calvevia.android.MainActivity;

public final class ChooseBackgroundClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity mainActivity = this.activity;
        Objects.requireNonNull(mainActivity);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // createChooser makes the system show an app chooser with this title. The activity must
        // check for request code 9 when the result arrives.
        mainActivity.startActivityForResult(Intent.createChooser(intent, "Choose Background Image"), 9);
        dialogInterface.dismiss();
    }

    public ChooseBackgroundClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
