/*
 * View click handler with two modes. Mode 0 casts the held fragment to the cover-download fragment
 * and dismisses it. Any other mode casts it to the emulation menu fragment and shows page 2,
 * passing true.
 */
package app.listeners;

import android.view.View;

import androidx.fragment.app.DialogFragment;

import xyz.calvevia.android.EmulationActivity;

public final class ViewClickListener implements View.OnClickListener {

    public final int mode;

    public final DialogFragment fragment;

    /**
     * The fragment must match the mode, or the cast in onClick throws ClassCastException.
     */
    public ViewClickListener(DialogFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        if (mode == 0) {
            ((DownloadCoversFragment) this.fragment).dismiss();
        } else {
            EmulationActivity.MenuDialogFragment menuDialogFragment = (EmulationActivity.MenuDialogFragment) this.fragment;
            menuDialogFragment.showPage(2, true);
        }
    }
}
