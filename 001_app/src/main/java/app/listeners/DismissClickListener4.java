/*
 * Dialog button listener that dismisses the dialog; both shared instances behave the same
 * whichever button was clicked.
 */
package app.listeners;

import android.content.DialogInterface;

// Dialog click listener
public final class DismissClickListener4 implements DialogInterface.OnClickListener {
    public static final DismissClickListener4 DISMISS_POSITIVE = new DismissClickListener4(0);
    public static final DismissClickListener4 DISMISS_NEGATIVE = new DismissClickListener4(1);

    public final int action;

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Action 0 and every other action take the same dismiss path, so the two constants differ
        // only in the number they hold.
        switch (this.action) {
            default: {
                dialogInterface.dismiss();
                return;
            }
            case 0: {
                dialogInterface.dismiss();
                return;
            }
        }
    }

    public DismissClickListener4(int action) {
        this.action = action;
    }
}
