/*
 * Reads the two text fields of the add-patch dialog and checks that neither is empty. It then
 * hands the name and body to the native layer and reports the outcome with a toast. The dialog
 * closes only when the native call accepts the patch; on any other path it stays open with its
 * input kept. Any kind other than 0 treats the target as the setup wizard and steps it back one
 * page.
 */
package app.listeners;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.R;
import xyz.calvevia.android.SetupWizardActivity;

/**
 * Used for either the back button of the setup wizard or the add patch code dialog.
 */
public final class ConfigurableClickListener2 implements View.OnClickListener {

    /** the fragment or activity acted on */
    public final Object target;

    public final int kind;

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                AddPatchCodeDialogFragment fragment = (AddPatchCodeDialogFragment) target;
                View fragmentView = fragment.getView();
                // Both fields are read from the fragment's inflated view, so this only works while
                // the dialog's view exists; getView() returning null would fail here.
                String codeName = ((EditText) fragmentView.findViewById(R.id.code_name)).getText().toString();
                String codeBody = ((EditText) fragmentView.findViewById(R.id.code_body)).getText().toString();
                // An empty name and an empty body show the same message, so the user is not told
                // which field is missing.
                if (codeName != null && codeName.length() != 0) {
                    if (codeBody != null && codeBody.length() != 0) {
                        // Only a true result from the native call counts as success. The success
                        // message is formatted with the patch name, the dismiss listener is
                        // notified with the current dialog, and then the fragment is dismissed.
                        if (NativeLibrary.addPatch(codeName, codeBody)) {
                            Toast.makeText(fragment.getContext(), fragment.getString(R.string.add_patch_code_success, codeName), Toast.LENGTH_LONG).show();
                            DialogInterface.OnDismissListener dismissListener = fragment.dismissListener;
                            if (dismissListener != null) {
                                dismissListener.onDismiss(fragment.getDialog());
                            }
                            fragment.dismiss();
                        } else {
                            // On rejection the dialog is not dismissed, so the user can correct
                            // the code and try again.
                            Toast.makeText(fragment.getContext(), R.string.add_patch_code_failure, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(fragment.getContext(), R.string.add_patch_code_empty, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(fragment.getContext(), R.string.add_patch_code_empty, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default: {
                SetupWizardActivity wizard = (SetupWizardActivity) target;
                // Steps back one page and then refreshes the navigation controls, in the same
                // order the forward button uses.
                wizard.viewPager.setCurrentItem(wizard.viewPager.getCurrentItem() - 1);
                wizard.updateNavigation();
            }
        }
    }

    public ConfigurableClickListener2(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
