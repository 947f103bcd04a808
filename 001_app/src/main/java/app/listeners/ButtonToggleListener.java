/*
 * Handles taps in a multi-choice dialog that switch toggle behaviour on or off for each
 * touchscreen button. The tapped index picks controller.buttons directly. The view is updated
 * first, then the choice is stored under a key built from the controller's layout type and the
 * button's config name.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import xyz.calvevia.android.TouchscreenController;
import xyz.calvevia.android.TouchscreenControllerButtonView;

public final class ButtonToggleListener implements DialogInterface.OnMultiChoiceClickListener {
    public final TouchscreenController controller;

    public ButtonToggleListener(TouchscreenController touchscreenController) {
        this.controller = touchscreenController;
    }

    @Override // android.content.DialogInterface.OnMultiChoiceClickListener
    public final void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
        TouchscreenController touchscreenController = this.controller;
        TouchscreenControllerButtonView touchscreenControllerButtonView = touchscreenController.buttons.get(which);
        touchscreenControllerButtonView.setToggle(isChecked);
        String configName = touchscreenControllerButtonView.getConfigName();
        FilePreferenceStore filePreferenceStore = touchscreenController.activity.activeSettings;
        // When the activity has an active settings store, the flag is written there only and
        // shared preferences are left untouched.
        if (filePreferenceStore != null) {
            filePreferenceStore.putBoolean(TouchscreenController.toggleKey(touchscreenController.layoutType, configName), isChecked);
            return;
        }
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(touchscreenController.getContext()).edit();
        edit.putBoolean(TouchscreenController.toggleKey(touchscreenController.layoutType, configName), isChecked);
        // commit() writes synchronously on the calling thread, so the value is on disk before
        // onClick returns.
        edit.commit();
    }
}
