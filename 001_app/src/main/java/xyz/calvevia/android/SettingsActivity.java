/*
 * Hosts SettingsCollectionFragment and adds a single reset entry to the options menu. That entry
 * offers safe or unsafe defaults and passes the choice to ResetSettingsListener. Each pause pushes
 * the stored settings to the native core.
 */
package xyz.calvevia.android;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.listeners.ResetSettingsListener;

/**
 * Shows SettingsCollectionFragment's tabs. Its menu resets the settings to the safe or the unsafe
 * defaults; leaving it hands the stored settings to the core.
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // As in MainActivity, no fragment state is restored: the tabs are built fresh.
        super.onCreate(null);
        setContentView(R.layout.settings_activity);
        // replace, not add, puts only one fragment in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.settings, new SettingsCollectionFragment()).commit();
        setTitle(R.string.settings_title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item is added in code under R.id.action_reset_settings; onOptionsItemSelected
        // matches that id.
        menu.add(Menu.NONE, R.id.action_reset_settings, Menu.NONE, R.string.reset_settings_title);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.action_reset_settings) {
            // The positive button passes false (safe defaults) and the negative one passes true
            // (unsafe defaults).
            new AlertDialog.Builder(this)
                    .setTitle(R.string.reset_settings_title)
                    .setPositiveButton(R.string.reset_settings_safe, new ResetSettingsListener(this, false))
                    .setNegativeButton(R.string.reset_settings_unsafe, new ResetSettingsListener(this, true))
                    .create().show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause also runs when the app only goes to the background, so the core gets the
        // settings then too.
        NativeLibrary.applySettings();
    }
}
