package app.listeners;

import android.view.View;

import xyz.calvevia.android.EmulationActivity;

/**
 * Mode 0 dismisses a DownloadCoversFragment. Any other mode shows page 2 of the emulation menu.
 * fragment must have the type that matches the mode.
 */
public final class ViewClickListener implements View.OnClickListener {

    public final int mode;

    public final androidx.fragment.app.m_2 fragment;

    public ViewClickListener(androidx.fragment.app.m_2 fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int mode = this.mode;
        if (mode == 0) {
            ((DownloadCoversFragment) this.fragment).dismiss();
        } else {
            EmulationActivity.MenuDialogFragment menuDialogFragment = (EmulationActivity.MenuDialogFragment) this.fragment;
            int defaultPage = EmulationActivity.MenuDialogFragment.defaultPage;
            menuDialogFragment.showPage(2, true);
        }
    }
}
