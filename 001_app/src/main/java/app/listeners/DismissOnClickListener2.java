/*
 * Pair of shared dialog button handlers, CLEAR and DISMISS. Both branches of onClick make the same
 * dismiss call, so type has no effect on behaviour.
 */
package app.listeners;

import android.content.DialogInterface;

public final class DismissOnClickListener2 implements DialogInterface.OnClickListener {
    public static final DismissOnClickListener2 CLEAR = new DismissOnClickListener2(0);
    public static final DismissOnClickListener2 DISMISS = new DismissOnClickListener2(1);
    public final int type;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which)
    {
        if (this.type != 0) {
            dialogInterface.dismiss();
        } else {
            dialogInterface.dismiss();
        }
    }

    public DismissOnClickListener2(int type) {
        this.type = type;
    }
}
