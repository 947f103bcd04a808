/*
 * One listener object serves three callbacks and keeps a single untyped context. A drawer
 * selection goes to MainActivity.handleOptionsItem, and its result is returned. A refresh rescans
 * the game list and then posts a follow-up task to the swipe layout. A preference click asks for
 * confirmation before resetting controller settings.
 */
package app.listeners;

import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.GameListFragment;
import xyz.calvevia.android.MainActivity;
import xyz.calvevia.android.R;

/**
 * The callback that fires decides the cast. Refresh expects a GameListFragment; a preference click
 * expects a ControllerSettingsFragment.ControllerFragment; a drawer item expects a MainActivity.
 */
public final class SettingsActionListener implements Preference.OnPreferenceClickListener, SwipeRefreshLayout.OnRefreshListener, NavigationView.OnNavigationItemSelectedListener {
  public final Object context;

  public SettingsActionListener(Object context) {
    this.context = context;
  }

  @Override
  public final boolean onNavigationItemSelected(MenuItem item) {
    return MainActivity.handleOptionsItem((MainActivity) context, item);
  }

  @Override
  public final void onRefresh() {
    GameListFragment fragment = (GameListFragment) context;
    fragment.activity.gameList.scanGames(false);
    // post() delays SwipeRefreshTask until a later turn of the UI thread's message loop, after
    // onRefresh has returned.
    fragment.swipeRefreshLayout.post(new SwipeRefreshTask(fragment));
  }

  @Override
  public final boolean onPreferenceClick(Preference preference) {
    ControllerSettingsFragment parent = ((ControllerSettingsFragment.ControllerFragment) context).parent;
    AlertDialog.Builder builder = new AlertDialog.Builder(parent.getContext());
    builder.setTitle(R.string.set_default_settings_title);
    builder.setMessage(R.string.controller_settings_reset_confirm);
    // The reset is wired only to the Yes button, so it runs only after that confirmation.
    builder.setPositiveButton(R.string.dialog_yes, new ResetControllerSettingsListener(parent));
    builder.setNegativeButton(R.string.dialog_cancel, DismissClickListener6.CLEAR_INSTANCE);
    builder.create().show();
    // Returning true consumes the click.
    return true;
  }
}
