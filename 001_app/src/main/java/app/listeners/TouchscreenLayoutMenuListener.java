package app.listeners;

import android.view.View;

import androidx.appcompat.app.AlertController;

import xyz.calvevia.android.R;
import xyz.calvevia.android.TouchscreenController;

/**
 * Opens a list dialog of the touchscreen layout menu entries. The chosen item goes to
 * GenericDialogListener in mode 2 with the controller.
 */
public final class TouchscreenLayoutMenuListener implements View.OnClickListener {
    public final TouchscreenController view;

    public TouchscreenLayoutMenuListener(TouchscreenController touchscreenController) {
        this.view = touchscreenController;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        View presentation = this.view;
        androidx.appcompat.app.d_2.a_2 builder = new androidx.appcompat.app.d_2.a_2(presentation.getContext());
        GenericDialogListener genericDialogListener = new GenericDialogListener(presentation, 2);
        AlertController.b_2 params = builder.a;
        // The item texts come from the builder's context resources.
        params.p = params.a.getResources().getTextArray(R.array.touchscreen_layout_menu);
        builder.a.r = genericDialogListener;
        builder.a().show();
    }
}
