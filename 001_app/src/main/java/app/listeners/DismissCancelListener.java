/*
 * Cancel-button handler for the add-patch-code dialog. It runs the fragment's dismiss listener by
 * hand, then dismisses the fragment.
 */
package app.listeners;

import android.content.DialogInterface;
import android.view.View;

public final class DismissCancelListener implements View.OnClickListener {
    public final AddPatchCodeDialogFragment fragment;

    public DismissCancelListener(AddPatchCodeDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        AddPatchCodeDialogFragment fragment = this.fragment;
        DialogInterface.OnDismissListener dismissListener = fragment.dismissListener;
        if (dismissListener != null) {
            // The same listener was set on the dialog in onViewCreated, so dismissing the fragment
            // can call it a second time.
            dismissListener.onDismiss(fragment.getDialog());
        }
        fragment.dismiss();
    }
}
