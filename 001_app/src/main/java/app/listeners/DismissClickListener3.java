/*
 * Closes the achievement login dialog when the attached view is clicked, and does nothing else.
 */
package app.listeners;

import android.view.View;

public final class DismissClickListener3 implements View.OnClickListener {

  public final AchievementsPreferences.AchievementLoginFragment dialog;

  public DismissClickListener3(AchievementsPreferences.AchievementLoginFragment dialog) {
    this.dialog = dialog;
  }

  @Override
  public final void onClick(View v) {
    dialog.dismiss();
  }
}
