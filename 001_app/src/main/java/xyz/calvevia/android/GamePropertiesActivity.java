/*
 * Shows the settings screen for one game, whose path arrives in the "path" intent extra. The
 * activity closes at once if the extra is missing or empty, or if no game list entry matches it.
 * Otherwise it hosts a GameSettingsFragment for that entry, titles itself with the game title, and
 * makes the action bar up arrow act like back.
 */
package xyz.calvevia.android;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

public class GamePropertiesActivity extends AppCompatActivity {
    public GameListEntry gameEntry;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);

        final String path = getIntent().getStringExtra("path");
        if (path == null || path.isEmpty()) {
            finish();
            return;
        }

        gameEntry = NativeLibrary.getGameListEntry(path);
        if (gameEntry == null) {
            finish();
            return;
        }

        setContentView(R.layout.settings_activity);
        getSupportFragmentManager().beginTransaction().replace(R.id.settings, new GameSettingsFragment(gameEntry)).commit();

        final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(gameEntry.getTitle());
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
