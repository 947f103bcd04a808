/*
 * Click handler for a leaderboard dialog button whose action depends on which adapter the list is
 * showing.
 */
package app.listeners;

import android.view.View;

import xyz.calvevia.android.LeaderboardListFragment;

public final class LeaderboardClickListener2 implements View.OnClickListener {
    public final LeaderboardListFragment fragment;

    @Override
    public final void onClick(View v) {
        LeaderboardListFragment fragment = this.fragment;

        // While the leaderboard list adapter is showing, the click dismisses the fragment; with
        // any other adapter, such as an entry list, it calls refreshContent instead.
        boolean dismiss = fragment.binding.recyclerView.getAdapter() == fragment.leaderboardAdapter;
        if (dismiss) {
            fragment.dismiss();
        } else {
            fragment.refreshContent();
        }
    }

    public LeaderboardClickListener2(LeaderboardListFragment leaderboardListFragment) {
        this.fragment = leaderboardListFragment;
    }
}
