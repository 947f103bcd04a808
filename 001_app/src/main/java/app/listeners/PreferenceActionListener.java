/*
 * Preference click handler whose behaviour depends on type. Type 0 opens the touchscreen
 * controller's button selection dialog. Any other type closes the achievements menu and shows the
 * achievements screen for the fragment's activity. The stored fragment must be the subclass that
 * the type expects, or the cast throws.
 */
package app.listeners;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.EmulationActivity;

public final class PreferenceActionListener implements Preference.OnPreferenceClickListener {

  public final int type;
  public final PreferenceFragmentCompat fragment;

  public PreferenceActionListener(PreferenceFragmentCompat fragment, int type) {
    this.type = type;
    this.fragment = fragment;
  }

  @Override
  public final boolean onPreferenceClick(Preference p) {
    switch (type) {
      case 0: {
        ControllerSettingsFragment.TouchscreenFragment touchscreenFragment = (ControllerSettingsFragment.TouchscreenFragment) fragment;
        touchscreenFragment.parent.touchscreenController.createButtonSelectionDialog(touchscreenFragment.getContext()).create().show();
        break;
      }
      default: {
        EmulationActivity.AchievementsMenuFragment achievementsFragment = (EmulationActivity.AchievementsMenuFragment) fragment;
        achievementsFragment.dialog.dismissMenu(false);
        EmulationActivity.showAchievements(achievementsFragment.activity);
        break;
      }
    }
    // Returning true marks the click as handled for every type.
    return true;
  }
}
