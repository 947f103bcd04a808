/*
 * Handles a view click in one of three ways, chosen by the integer id given at construction, and
 * casts the stored context to the type that id needs. Id 0 resumes the emulation activity and
 * opens a system chooser for any openable file. Id 1 asks the game-directories fragment to pick a
 * document tree with persistable read access. Any other id dismisses the save-state grid and
 * passes its dialog on to the dismiss listener, if one is set.
 */
package app.listeners;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.R;
import xyz.calvevia.android.SaveStateGridFragment;

public final class ActivityLaunchClickListener implements View.OnClickListener {

  public final int id;
  public final Object context;

  public ActivityLaunchClickListener(Object context, int id) {
    this.id = id;
    this.context = context;
  }

  @Override
  public final void onClick(View v) {
    // If the context does not match the id, the cast below throws a ClassCastException. For
    // example, id 1 with an EmulationActivity context fails this way.
    switch (id) {
      case 0:
        EmulationActivity activity = (EmulationActivity) context;
        activity.resumeVM();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Request code 3: patch file import
        activity.startActivityForResult(Intent.createChooser(intent,
            activity.getString(R.string.patches_menu_import_patch_file)), 3);
        break;
      case 1:
        GameDirectoriesFragment directoriesFragment = (GameDirectoriesFragment) context;
        Intent treeIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // EXTRA_LOCAL_ONLY limits the picker to content on the device. The persistable flag lets
        // the receiver keep access to the chosen tree after a restart.
        treeIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        treeIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        treeIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // startActivityForResult throws if no activity can handle the tree intent. The catch turns
        // that failure into a toast, so the click does not crash.
        try {
          directoriesFragment.startActivityForResult(treeIntent, 1);
        } catch (Exception ex) {
          Toast.makeText(directoriesFragment.getContext(), "Failed to start ACTION_OPEN_DOCUMENT_TREE intent.", Toast.LENGTH_LONG).show();
        }
        break;
      default:
        SaveStateGridFragment saveStateFragment = (SaveStateGridFragment) context;
        saveStateFragment.dismiss();
        // The listener is called directly after dismiss(), with the fragment's dialog. It is
        // called only when one is set.
        if (saveStateFragment.dismissListener != null) saveStateFragment.dismissListener.onDismiss(saveStateFragment.getDialog());
        break;
    }
  }
}
