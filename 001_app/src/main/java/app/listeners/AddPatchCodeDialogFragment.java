/*
 * Dialog fragment for adding a patch code, with add, import-from-file and cancel buttons that get
 * their own click listeners once the inflated view exists. A dismiss listener placed in the public
 * field beforehand is attached to the dialog in onViewCreated, and the cancel handler also calls
 * it directly.
 */
package app.listeners;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import xyz.calvevia.android.R;

public class AddPatchCodeDialogFragment extends DialogFragment {
    public static final int DEFAULT_VALUE = 0;

    /**
     * Assigned by the caller; when null, no dismiss callback is installed and cancel only
     * dismisses.
     */
    public DialogInterface.OnDismissListener dismissListener;
    public View.OnClickListener clickListener;

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((Button) view.findViewById(R.id.add)).setOnClickListener(new ConfigurableClickListener2(this, 0));
        ((Button) view.findViewById(R.id.import_from_file)).setOnClickListener(new ConfigurableClickListener(this, 0));
        ((Button) view.findViewById(R.id.cancel)).setOnClickListener(new DismissCancelListener(this));
        // getDialog() can be null before show(), so the listener is attached here, after the view
        // exists, rather than when the field is assigned.
        if (dismissListener != null) {
            getDialog().setOnDismissListener(dismissListener);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_patch_code, container, false);
    }
}
