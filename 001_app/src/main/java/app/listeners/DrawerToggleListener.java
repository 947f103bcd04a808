package app.listeners;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import xyz.calvevia.android.MainActivity;

// Button click listener (Drawer button)
public final class DrawerToggleListener implements View.OnClickListener {
    public final MainActivity activity;

    @Override
    public void onClick(View button) {
        DrawerLayout drawerLayout2;
        if (this.activity.drawerLayout.isOpen()) {
            drawerLayout2 = this.activity.drawerLayout;
            drawerLayout2.close();
        } else {
            drawerLayout2 = this.activity.drawerLayout;
            // When no view is found for gravity 8388611 (start), this throws
            // IllegalArgumentException instead of silently ignoring the click.
            drawerLayout2.openDrawer(8388611);
        }
    }

    public DrawerToggleListener(MainActivity activity) {
        this.activity = activity;
    }
}
