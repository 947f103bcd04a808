/*
 * Routes one click to one of three actions, chosen by the kind passed at construction. The target
 * object is cast to a different type in each branch, so the kind and the target must be paired
 * correctly: 0 with an AddPatchCodeDialogFragment, 1 with an EmptyGameListFragment, and any other
 * value with a SetupWizardActivity. A mismatched pair fails with a ClassCastException only when
 * the click happens. Kind 0 closes the patch dialog and forwards the click to that dialog's own
 * listeners. Kind 1 asks the system for a directory, and any other kind moves the setup wizard
 * forward.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.viewpager2.widget.ViewPager2;

import java.util.Objects;

import xyz.calvevia.android.SetupWizardActivity;

public final class ConfigurableClickListener implements View.OnClickListener {

    public final Object target;
    /**
     * Selects the branch in onClick: 0 is the patch code dialog, 1 is the empty game list, and
     * every other value is the setup wizard.
     */
    public final int kind;

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                AddPatchCodeDialogFragment fragment = (AddPatchCodeDialogFragment) target;
                // The dismiss listener runs before the forwarded click listener. The fragment is
                // dismissed only after both have run, so each of them still sees the fragment's
                // live dialog.
                if (fragment.dismissListener != null) {
                    DialogInterface.OnDismissListener dismissListener = fragment.dismissListener;
                    if (dismissListener != null) {
                        dismissListener.onDismiss(fragment.getDialog());
                    }
                }
                if (fragment.clickListener != null) {
                    View.OnClickListener clickListener = fragment.clickListener;
                    if (clickListener != null) {
                        clickListener.onClick(view);
                    }
                }
                fragment.dismiss();
                break;
            }
            case 1: {
                ComponentActivity activity = ((EmptyGameListFragment) target).mainActivity;
                Objects.requireNonNull(activity);
                // A directory-tree picker, limited to local storage. It asks for read access and
                // for a grant that can be persisted, so access to the chosen tree can outlast this
                // session.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                try {
                    // The result returns to the activity under request code 7. Any exception
                    // thrown here, such as when no app can handle the intent, becomes a long toast
                    // rather than a crash.
                    activity.startActivityForResult(intent, 7);
                } catch (Exception e) {
                    Toast.makeText(activity, "Failed to start ACTION_OPEN_DOCUMENT_TREE intent.", Toast.LENGTH_LONG).show();
                }
                break;
            }
            default: {
                SetupWizardActivity wizard = (SetupWizardActivity) target;
                // When the current page index is 5, the button closes the wizard. On any other
                // page it moves forward by one, and the navigation controls are then refreshed to
                // match the new page.
                if (wizard.viewPager.getCurrentItem() == 5) {
                    wizard.finish();
                } else {
                    ViewPager2 pager = wizard.viewPager;
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                    wizard.updateNavigation();
                }
            }
        }
    }

    public ConfigurableClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
