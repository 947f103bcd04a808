/*
 * Runnable that turns off the fragment's swipe-refresh indicator when run. It touches a view, so
 * it belongs on the UI thread.
 */
package app.listeners;

import xyz.calvevia.android.GameListFragment;

public final class SwipeRefreshTask implements Runnable {
    public final GameListFragment fragment;

    public SwipeRefreshTask(GameListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        this.fragment.swipeRefreshLayout.setRefreshing(false);
    }
}
