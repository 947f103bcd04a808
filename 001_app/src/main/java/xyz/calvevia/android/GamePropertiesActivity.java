package xyz.calvevia.android;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.g0_2;

import app.listeners.BaseActivity;

public class GamePropertiesActivity extends BaseActivity {
    public GameListEntry gameEntry;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Passing null skips restoring saved fragment state, so the fragment added below is not
        // duplicated when the activity is recreated.
        super.onCreate(null);

        final String path = getIntent().getStringExtra("path");
        // Finishes without showing anything when the path extra is missing or empty, or when no
        // game entry exists for it.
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
        g0_2 fragmentManager = v();
        androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(fragmentManager);
        transaction.e(R.id.settings, new GameSettingsFragment(gameEntry));
        transaction.g();

        final f.a_2 actionBar = y();
        if (actionBar != null) {
            actionBar.m(true);
        }
        setTitle(gameEntry.getTitle());
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The Up button behaves like Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
