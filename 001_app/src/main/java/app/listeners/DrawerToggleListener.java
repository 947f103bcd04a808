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
        if (this.activity.drawerLayout.m()) {
            drawerLayout2 = this.activity.drawerLayout;
            drawerLayout2.b();
        } else {
            drawerLayout2 = this.activity.drawerLayout;
            View drawerView = drawerLayout2.e(8388611);
            if (drawerView == null) {
                // When no view is found for gravity 8388611, this throws instead of silently
                // ignoring the click.
                throw new IllegalArgumentException(new StringBuilder("No drawer view found with gravity ").append(DrawerLayout.j(8388611)).toString());
            }
            drawerLayout2.p(drawerView);
        }
    }

    public DrawerToggleListener(MainActivity activity) {
        this.activity = activity;
    }
}
