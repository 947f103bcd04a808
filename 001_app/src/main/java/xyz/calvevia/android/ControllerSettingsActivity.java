package xyz.calvevia.android;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.listeners.ActivityRecreateListener;
import app.listeners.SettingsClickListener;

/**
 * Hosts the controller settings pages with the global settings. A reset, a loaded profile or a
 * multitap change recreates the activity, so its tabs follow the new settings.
 */
public class ControllerSettingsActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The pages take their parent in their constructors and cannot be restored from saved
		// state, so the activity always builds them anew.
		super.onCreate(null);
		// Started straight from the catalog too, before anything else has set up the core.
		NativeLibrary.initializeOnce(getApplicationContext(), false);
		setTitle(R.string.controller_settings_title);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);

		final ControllerSettingsFragment fragment = new ControllerSettingsFragment();
		final ActivityRecreateListener recreateListener = new ActivityRecreateListener(this);
		fragment.resetListener = recreateListener;
		fragment.profileListener = recreateListener;
		fragment.dismissListener = new SettingsClickListener(this, 0);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
