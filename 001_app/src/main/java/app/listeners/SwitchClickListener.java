/*
 * Click handler with three modes, chosen by id. Id 0 shows a list of other binding choices for the
 * controller binding dialog. Id 1 checks the cover URL list and starts the download in the
 * background. Any other id switches the emulation menu to page 3. For id 1, the inputs are
 * disabled before the task is queued, and the fragment is dismissed right after.
 */
package app.listeners;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import xyz.calvevia.android.AndroidProgressCallback;
import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.R;

public final class SwitchClickListener implements View.OnClickListener {
  public final int id;
  public final Object context;

  public SwitchClickListener(Object context, int id) {
    this.id = id;
    this.context = context;
  }

  @Override
  public final void onClick(View v) {
    switch (id) {
      case 0:
        ControllerBindingDialog dialog = (ControllerBindingDialog) context;
        new AlertDialog.Builder(dialog.getContext())
          .setTitle(R.string.controller_binding_choose_other)
          .setItems(R.array.controller_other_binding_entries, new ControllerBindingClickListener(dialog))
          .setNegativeButton(R.string.dialog_cancel, DismissClickListener2.INSTANCE)
          .create()
          .show();
        break;
      case 1:
        DownloadCoversFragment coversFragment = (DownloadCoversFragment) context;

        String source = coversFragment.binding.urlList.getText().toString();

        String[] coverUrls = null;

        ArrayList<String> lines = new ArrayList<>();
        // Lines are split on "\n" only. A line of spaces is not empty, so it fails the placeholder
        // check and stops the click with a toast.
        String[] sourceLines = source.split("\n");
        for (String line : sourceLines) {
          if (line.isEmpty()) continue;

          if (line.contains("${title}") || line.contains("${filetitle}") || line.contains("${serial}")) {
            // Each line is trimmed after the check. For example, "  ${serial}.png " is kept as
            // "${serial}.png".
            lines.add(line.trim());
          } else {
            // Every non-empty line must contain at least one placeholder
            Toast.makeText(coversFragment.getContext(), R.string.download_covers_missing_variables, Toast.LENGTH_SHORT).show();
            return;
          }
        }

        boolean validConfirm = true;

        // Input made only of empty lines, such as "\n\n", leaves the list empty and reports that
        // there are no URLs.
        if (lines.isEmpty()) {
          Toast.makeText(coversFragment.getContext(), R.string.download_covers_no_urls, Toast.LENGTH_LONG).show();
          validConfirm = false;
        } else {
          coverUrls = new String[lines.size()];
          lines.toArray(coverUrls);
        }

        if (!validConfirm) return;

        FragmentActivity activity = coversFragment.getActivity();
        // A fragment with no activity ends the click here, and its inputs stay enabled.
        if (activity == null) break;

        coversFragment.binding.urlList.setEnabled(false);
        coversFragment.binding.downloadButton.setEnabled(false);

        AndroidProgressCallback callback = new AndroidProgressCallback(activity);

        // AsyncTask.execute queues the download on the default serial executor. coverUrls is
        // non-null here because the empty case has already returned.
        AsyncTask.execute(new CoverDownloadTask(coversFragment, coverUrls, callback, activity));

        coversFragment.dismiss();
        break;
      default:
        EmulationActivity.MenuDialogFragment emulationFragment = (EmulationActivity.MenuDialogFragment) context;
        emulationFragment.showPage(3, true);
        break;
    }
  }

}
