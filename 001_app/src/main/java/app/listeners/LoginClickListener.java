/*
 * Checks the login form and starts the achievement login in the background. If either field is
 * empty, the click is ignored. Otherwise the form is disabled and the error text is cleared, and
 * only then is LoginTask started on the thread pool executor.
 */
package app.listeners;

import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import xyz.calvevia.android.R;

public final class LoginClickListener implements View.OnClickListener {
  public final AchievementsPreferences.AchievementLoginFragment dialog;

  public LoginClickListener(AchievementsPreferences.AchievementLoginFragment dialog) {
    this.dialog = dialog;
  }

  @Override
  public final void onClick(View v) {
    AchievementsPreferences.AchievementLoginFragment fragment = dialog;
    // This requires the fragment's view to exist, because both fields and the error label are
    // looked up in it.
    View parent = fragment.getView();
    String username = ((EditText) parent.findViewById(R.id.username)).getText().toString();
    String password = ((EditText) parent.findViewById(R.id.password)).getText().toString();
    // An empty username or password ends the click without any message, and the form stays
    // enabled.
    if (username == null || username.length() == 0 || password == null || password.length() == 0) return;

    // Disable the form
    fragment.setLoginFormEnabled(false);

    // Clear errors
    ((TextView)parent.findViewById(R.id.error)).setText("");

    // Start the background login
    new AchievementsPreferences.AchievementLoginFragment.LoginTask(fragment, username, password).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
  }
}
