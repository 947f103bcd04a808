package app.listeners;

import android.view.Gravity;
import android.view.View;

import xyz.calvevia.android.MainActivity;

// Button click listener (Drawer button)
public final class DrawerToggleListener implements View.OnClickListener {
    public final MainActivity activity;

    @Override
    public void onClick(View button) {
        if (this.activity.drawerLayout.isOpen()) {
            this.activity.drawerLayout.close();
        } else {
            // When no view is found for the start gravity, this throws
            // IllegalArgumentException instead of silently ignoring the click.
            this.activity.drawerLayout.openDrawer(Gravity.START);
        }
    }

    public DrawerToggleListener(MainActivity activity) {
        this.activity = activity;
    }
}
