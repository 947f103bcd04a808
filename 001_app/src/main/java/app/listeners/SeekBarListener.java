/*
 * Passes every progress change of the seek bar, whether from the user or from code, to
 * TouchscreenController.changeOpacity for the bound controller; the start and stop of a drag need
 * no handling.
 */
package app.listeners;

import android.widget.SeekBar;

import xyz.calvevia.android.TouchscreenController;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final TouchscreenController controller;

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        TouchscreenController.changeOpacity(this.controller, progress);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {

    }

    public SeekBarListener(TouchscreenController controller) {
        this.controller = controller;
    }
}
