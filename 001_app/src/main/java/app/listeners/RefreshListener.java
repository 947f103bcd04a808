/*
 * Handles a pull-to-refresh on the game grid. It rescans the games through the owning activity's
 * GameList on the thread that delivers the refresh, then posts an ActionRunnable with kind 1 to
 * the swipe-refresh view, so that follow-up runs on the view's message queue only after the scan
 * call has returned.
 */
package app.listeners;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import xyz.calvevia.android.GameGridFragment;
import xyz.calvevia.android.GameList;

public final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final GameGridFragment fragment;

    public RefreshListener(GameGridFragment gameGridFragment) {
        this.fragment = gameGridFragment;
    }

    @Override
    public final void onRefresh() {
        GameGridFragment fragment = this.fragment;
        GameList gameList = fragment.activity.gameList;
        fragment.getActivity();
        gameList.scanGames(false);
        fragment.swipeRefresh.post(new ActionRunnable(fragment, 1));
    }

}
