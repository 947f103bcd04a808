/*
 * Serves preference clicks and swipe-to-refresh from one class. onRefresh ignores kind and always
 * refreshes the SaveStateManagerActivity target. onPreferenceClick casts the target according to
 * kind: 0 opens a touchscreen-button visibility dialog, 1 opens the achievements leaderboard list,
 * and any other value opens an input-profile chooser for per-game settings. Every click returns
 * true, so the preference is treated as handled. The target must match both the interface that is
 * used and the kind.
 */
package app.listeners;

import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;
import java.util.Objects;

import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.GameSettingsFragment;
import xyz.calvevia.android.Leaderboard;
import xyz.calvevia.android.LeaderboardListFragment;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.R;
import xyz.calvevia.android.SaveStateManagerActivity;
import xyz.calvevia.android.TouchscreenController;
import xyz.calvevia.android.TouchscreenControllerButtonView;

public final class ListenerDispatcher implements Preference.OnPreferenceClickListener, SwipeRefreshLayout.OnRefreshListener {
    public final Object target;
    public final int kind;

    @Override
    public final void onRefresh() {
        ((SaveStateManagerActivity)target).refreshStates();
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        switch (kind) {
            case 0: {
                ControllerSettingsFragment.TouchscreenFragment fragment = (ControllerSettingsFragment.TouchscreenFragment) target;
                TouchscreenController controller = fragment.parent.touchscreenController;
                Context context = fragment.getContext();
                Objects.requireNonNull(controller);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Names and toggles are filled as parallel arrays in the iteration order of
                // controller.buttons. Each dialog row therefore lines up with the button at the
                // same position, which ButtonToggleListener relies on when it receives that row's
                // index.
                CharSequence[] buttonNames = new CharSequence[controller.buttons.size()];
                boolean[] buttonToggles = new boolean[controller.buttons.size()];
                int index = 0;
                for (TouchscreenControllerButtonView button : controller.buttons) {
                    buttonNames[index] = button.getConfigName();
                    buttonToggles[index] = button.getToggle();
                    ++index;
                }
                builder.setTitle(R.string.dialog_touchscreen_controller_buttons);
                builder.setMultiChoiceItems(buttonNames, buttonToggles, new ButtonToggleListener(controller));
                builder.setNegativeButton(R.string.dialog_done, DismissClickListener5.INSTANCE);
                builder.create().show();
                break;
            }
            case 1: {
                EmulationActivity.AchievementsMenuFragment menu = (EmulationActivity.AchievementsMenuFragment) target;
                // The menu is dismissed before the leaderboards are loaded, so it does not stay on
                // screen behind the list or the resumed game.
                menu.dialog.dismissMenu(false);

                EmulationActivity activity = menu.activity;
                Objects.requireNonNull(activity);
                Leaderboard[] leaderboards = NativeLibrary.getLeaderboardList();
                // A null list from the native layer means there is nothing to show, so emulation
                // resumes at once. Otherwise the list fragment is shown, and its dismiss listener
                // is set to an ExitOnDismissListener for the activity.
                if (leaderboards == null) {
                    activity.resumeVM();
                } else {
                    LeaderboardListFragment leaderboardFragment = new LeaderboardListFragment(activity, leaderboards);
                    leaderboardFragment.show(activity.getSupportFragmentManager(), "fragment_leaderboard_list");
                    leaderboardFragment.setOnDismissListener(new ExitOnDismissListener(activity));
                }
                break;
            }
            default: {
                GameSettingsFragment.GeneralSettingsFragment fragment = (GameSettingsFragment.GeneralSettingsFragment) target;
                Objects.requireNonNull(fragment);
                List<String> profileNames = NativeLibrary.getInputProfileNames();
                // Index 0 is the "use global setting" entry, so every real profile moves up by
                // one. This also requires the list returned by the native call to accept
                // insertions.
                profileNames.add(0, fragment.getString(R.string.game_properties_use_global_setting));

                // A null or empty stored profile name leaves selectedIndex at 0, which selects the
                // global entry.
                String currentProfile = fragment.parent.gameSettings.getString("Pad/InputProfileName", null);
                int selectedIndex = 0;
                if (!TextUtils.isEmpty(currentProfile)) {
                    selectedIndex = -1;
                    int position = 0;
                    // Linear search by exact string match. For example, with [global, A, B] and a
                    // stored name "B", selectedIndex becomes 2. With a stored name "C", the search
                    // fails, "C" is appended at index 3, and index 3 is selected.
                    for (int count = profileNames.size(); position < count; ++position) {
                        if (profileNames.get(position).equals(currentProfile)) {
                            selectedIndex = position;
                            break;
                        }
                    }
                    // An unknown profile is appended so that it can still be selected.
                    if (selectedIndex < 0) {
                        selectedIndex = profileNames.size();
                        profileNames.add(currentProfile);
                    }
                }
                String[] names = new String[profileNames.size()];
                profileNames.toArray(names);

                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
                builder.setTitle(R.string.input_profile_name);
                // The listener receives the final names array, so a chosen row maps back to the
                // same string, including an appended unknown profile.
                builder.setSingleChoiceItems(names, selectedIndex, new InputProfileClickListener(fragment, preference, names));
                builder.setNegativeButton(R.string.dialog_cancel, DismissOnlyListener.DISMISS_SET_ONE);
                builder.create().show();
                break;
            }
        }
        return true;
    }

    public ListenerDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

}
