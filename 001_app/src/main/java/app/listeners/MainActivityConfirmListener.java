/*
 * Game list listener that makes the main activity switch fragments, passing true, each time the
 * list reports an update.
 */
package app.listeners;

import xyz.calvevia.android.GameList;
import xyz.calvevia.android.MainActivity;

public final class MainActivityConfirmListener implements GameList.GameListListener {
    public final MainActivity activity;

    public MainActivityConfirmListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onListUpdated() {
        this.activity.switchFragment(true);
    }
}
