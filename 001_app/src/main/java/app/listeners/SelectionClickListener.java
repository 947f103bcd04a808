package app.listeners;

import android.content.DialogInterface;

import java.util.ArrayList;

import xyz.calvevia.android.ControllerAutoMapper;

/**
 * The device chosen for automatic mapping; which indexes devices, listed in the dialog's order.
 */
public final class SelectionClickListener implements DialogInterface.OnClickListener {
    public final ControllerAutoMapper mapper;
    public final ArrayList devices;

    public SelectionClickListener(ControllerAutoMapper mapper, ArrayList devices) {
        this.mapper = mapper;
        this.devices = devices;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        ControllerAutoMapper.autoMap(mapper, devices, which);
    }
}
