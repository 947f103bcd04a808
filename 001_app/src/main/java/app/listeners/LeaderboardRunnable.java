/*
 * Runnable with two jobs chosen by kind: 0 polls for the selected leaderboard's entries and shows
 * them once they arrive, and any other value fades out a touchscreen controller. target must be a
 * LeaderboardListFragment for kind 0 and a TouchscreenController otherwise, or the cast throws
 * ClassCastException.
 */
package app.listeners;

import android.view.View;

import xyz.calvevia.android.Leaderboard;
import xyz.calvevia.android.LeaderboardListFragment;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.R;
import xyz.calvevia.android.TouchscreenController;

public final class LeaderboardRunnable implements Runnable {

    public final int kind;
    public final Object target;

    @Override
    public final void run() {
        switch (kind) {
        default:
            TouchscreenController touchscreenController = (TouchscreenController)target;
            // Fades to fully transparent, and hideScheduled is cleared as soon as the fade starts,
            // not when it ends.
            touchscreenController.animate().alpha(0.0f).start();
            touchscreenController.hideScheduled = false;
            return;
        case 0:
            LeaderboardListFragment fragment = (LeaderboardListFragment)target;
            Leaderboard leaderboard = fragment.selectedLeaderboard;
            // With no selected leaderboard, nothing is posted again, so polling stops.
            if (leaderboard != null) {
                Leaderboard.Entry[] list = NativeLibrary.getLeaderboardEntryList(leaderboard.getId());
                if (list == null) {
                    // Entries not available yet; poll again shortly.
                    // Tries again after 100 ms through the fragment's hideOverlayTask.
                    fragment.handler.postDelayed(fragment.hideOverlayTask, 100L);
                } else {
                    // The progress overlay is hidden only once an entry list has been returned;
                    // while polling, it is left untouched.
                    View progressOverlay = fragment.binding.root.findViewById(R.id.progress_overlay);
                    progressOverlay.setVisibility(View.GONE);

                    // The adapter gets the entries along with the leaderboard's time-type flag,
                    // and it replaces whatever adapter the list was showing.
                    LeaderboardListFragment.EntryListAdapter entryListAdapter = new LeaderboardListFragment.EntryListAdapter(fragment.getContext(), list, fragment.selectedLeaderboard.isTimeType());
                    fragment.binding.recyclerView.setAdapter(entryListAdapter);
                }
            }
            return;
        }
    }

    public LeaderboardRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

}
