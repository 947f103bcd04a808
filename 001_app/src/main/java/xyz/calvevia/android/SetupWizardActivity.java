/*
 * Runs a six-page first-run setup wizard in a ViewPager2 whose swipe input is turned off.
 * WizardPagerAdapter maps each position to a page fragment. The welcome and done pages only
 * inflate a layout, the FAQ page loads a bundled HTML asset into a WebView, and the settings, BIOS
 * and game-directory pages each host a child fragment inside their layout. updateNavigation reads
 * the current page and sets the progress bar and buttons to match. Nothing in this class re-runs
 * it when the page changes, so any code that moves the pager has to call it.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;

import app.listeners.ConfigurableClickListener;
import app.listeners.ConfigurableClickListener2;
import app.listeners.GameDirectoriesFragment;
import app.listeners.RadioGroupSelectListener;

public class SetupWizardActivity extends AppCompatActivity {
	/**
	 * Both fields are set in onCreate and are null before it runs, so updateNavigation cannot be
	 * called earlier.
	 */
	public ViewPager2 viewPager;
	public WizardPagerAdapter adapter;

	/**
	 * Base page that inflates the layout id given to its constructor. Subclasses fix the id
	 * through a no-argument constructor and override onCreateView to add content.
	 */
	public static class PageFragment extends Fragment {
		public int layoutId;

		public PageFragment(int layout) {
			layoutId = layout;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(layoutId, container);
		}
	}

	// Game directories setup page
	public static class GameDirectoriesPage extends PageFragment {
		public GameDirectoriesPage() {
			super(R.layout.fragment_setup_wizard_game_directories);
		}

		@Override
		public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(layoutId, container);
			GameDirectoriesFragment fragment = new GameDirectoriesFragment();
			// The child fragment goes into the R.id.fragment_view container of the inflated
			// layout. Using the child fragment manager ties its lifecycle to this page, so it is
			// torn down together with the page.
			getChildFragmentManager().beginTransaction().replace(R.id.fragment_view, fragment).commit();
			return view;
		}
	}

	// BIOS setup page
	public static class BiosPage extends PageFragment {
		public BiosPage() {
			super(R.layout.fragment_setup_wizard_bios);
		}

		@Override
		public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(layoutId, container);
			SettingsCollectionFragment.BiosSettingsFragment fragment = new SettingsCollectionFragment.BiosSettingsFragment();
			// Same hosting pattern as GameDirectoriesPage, with the BIOS settings fragment as the
			// child.
			getChildFragmentManager().beginTransaction().replace(R.id.fragment_view, fragment).commit();
			return view;
		}
	}

	public static class FaqPage extends PageFragment {
		public FaqPage() {
			super(R.layout.fragment_setup_wizard_faq);
		}

		@Override
		public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(layoutId, container);
			WebView webView = view.findViewById(R.id.text);
			webView.setVerticalScrollBarEnabled(true);
			// Night mode is read from the masked uiMode bits. The WebView is forced dark only on
			// API 29 (Q) and later, so on older versions the page renders unchanged even in night
			// mode.
			boolean isNight = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
			if (isNight && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				webView.getSettings().setForceDark(WebSettings.FORCE_DARK_ON);
			webView.loadUrl("file:///android_asset/faq.html");
			return view;
		}
	}

	// Initial settings page
	public static class SettingsPage extends PageFragment {
		public SettingsPage() {
			super(R.layout.fragment_setup_wizard_settings);
		}

		@Override
		public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(layoutId, container);
			SettingsPreferenceFragment fragment = new SettingsPreferenceFragment();
			getChildFragmentManager().beginTransaction().replace(R.id.fragment_view, fragment).commit();
			return view;
		}

		/**
		 * Builds its preference screen entirely in code. List and checkbox rows persist under
		 * their keys in the preference manager's shared preferences. The radio rows have no key,
		 * so their state is handled by their click listener.
		 */
		public static class SettingsPreferenceFragment extends PreferenceFragmentCompat {
			public ArrayList<RadioButtonPreference> radioPreferences = new ArrayList<>();

			/**
			 * Adds a key-less radio row whose initial state comes from checked. The safe flag and
			 * this fragment are handed to a RadioGroupSelectListener. Each row is also appended to
			 * radioPreferences in the order added. This must run after setPreferenceScreen,
			 * because it adds to getPreferenceScreen().
			 */
			public final void addRadioPreference(String title, String summary, boolean safe, boolean checked) {

				// Setup radio button preferences
				Context context = getContext();
				RadioButtonPreference radioButton = new RadioButtonPreference(context, null);
				radioButton.setTitle(title);
				radioButton.setSummary(summary);
				radioButton.setIconSpaceReserved(false);
				radioButton.setChecked(checked);
				radioButton.setOnPreferenceClickListener(new RadioGroupSelectListener(this, safe));

				getPreferenceScreen().addPreference(radioButton);
				radioPreferences.add(radioButton);
			}

			/**
			 * Adds a list row stored under key. The entries and entryValues array resources must
			 * have matching lengths, and SimpleSummaryProvider shows the chosen entry as the
			 * summary. defaultValue should be one of the entryValues, for example "4:3" for the
			 * aspect ratio. It applies only while the key has no stored value.
			 */
			public final void addListPreference(int title, String key, String defaultValue, int entries, int entryValues) {
				Context context = getContext();
				ListPreference listPreference = new ListPreference(context, null);
				listPreference.setTitle(title);
				listPreference.setKey(key);
				listPreference.setEntries(entries);
				listPreference.setEntryValues(entryValues);
				listPreference.setDefaultValue(defaultValue);
				listPreference.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
				listPreference.setIconSpaceReserved(false);
				getPreferenceScreen().addPreference(listPreference);
			}

			@Override
			public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
				Context context = getContext();
				PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(context);
				// The screen has to be set before any add call, since every helper and the
				// checkbox below add to getPreferenceScreen().
				setPreferenceScreen(preferenceScreen);

				// Radio buttons
				SharedPreferences pref = getPreferenceManager().getSharedPreferences();
				// The stored preset decides which radio row starts checked. "safe", which is also
				// the fallback when the key is unset, checks the first row, and "unsafe" checks
				// the second. Any other value leaves both rows unchecked.
				String performancePreset = pref.getString("UI/PerformancePreset", "safe");
				addRadioPreference(getString(R.string.setup_wizard_safe_defaults),
					getString(R.string.setup_wizard_safe_defaults_summary), false, performancePreset.equals("safe"));
				addRadioPreference(getString(R.string.setup_wizard_unsafe_defaults),
					getString(R.string.setup_wizard_unsafe_defaults_summary), true, performancePreset.equals("unsafe"));

				// Expand to cutout area
				CheckBoxPreference cutout = new CheckBoxPreference(context, null);
				cutout.setTitle(R.string.settings_expand_to_cutout_area);
				cutout.setKey("UI/ExpandToCutout");
				cutout.setSummary(R.string.settings_summary_expand_to_cutout_area);
				// As with the list rows, this default only takes effect while UI/ExpandToCutout
				// has no stored value.
				cutout.setDefaultValue(false);
				cutout.setIconSpaceReserved(false);
				getPreferenceScreen().addPreference(cutout);

				// Emulation screen orientation
				addListPreference(R.string.settings_emulation_screen_orientation, "UI/EmulationActivityOrientation",
					"unspecified", R.array.emulation_activity_orientation_entries, R.array.emulation_activity_orientation_values);

				// Aspect ratio
				addListPreference(R.string.settings_aspect_ratio, "EmuCore/GS/AspectRatio", "4:3",
					R.array.gs_aspect_ratio_entries, R.array.gs_aspect_ratio_values);

				// Language
				addListPreference(R.string.settings_ui_language, "UI/Language", "none",
					R.array.settings_language_entries, R.array.settings_language_values);

				// Theme
				addListPreference(R.string.settings_theme, "UI/Theme", "follow_system",
					R.array.theme_entries, R.array.theme_values);

				// GPU renderer
				addListPreference(R.string.settings_gpu_renderer, "EmuCore/GS/Renderer", "12",
					R.array.gs_renderer_entries, R.array.gs_renderer_values);

				// Upscale multiplier
				addListPreference(R.string.settings_upscale_multiplier, "EmuCore/GS/upscale_multiplier", "1.000000",
					R.array.gs_upscale_entries, R.array.gs_upscale_values);

			}
		}
	}

	/**
	 * Non-static inner class, so each instance keeps a reference to the enclosing activity.
	 * FragmentStateAdapter creates pages on demand and may destroy and recreate them, so each page
	 * must rebuild its views from scratch in onCreateView.
	 */
	public final class WizardPagerAdapter extends FragmentStateAdapter {
		public WizardPagerAdapter(FragmentActivity activity) {
			super(activity.getSupportFragmentManager(), activity.getLifecycle());
		}

		@Override
		public final Fragment createFragment(int position) {
			// Positions 0 to 5 must stay in step with getItemCount and with the last-page index in
			// updateNavigation. For example, inserting a page means raising both the 6 and the 5.
			switch (position) {
				case 0:
					return new PageFragment(R.layout.fragment_setup_wizard_welcome);
				case 1:
					return new FaqPage();
				case 2:
					return new SettingsPage();
				case 3:
					return new BiosPage();
				case 4:
					return new GameDirectoriesPage();
				case 5:
					return new PageFragment(R.layout.fragment_setup_wizard_done);
			}
			// Reached only for a position outside 0..5, which the count of 6 prevents.
			return new Fragment();
		}

		@Override
		public final int getItemCount() {
			return 6;
		}
	}

	public final void updateNavigation() {
		int index = viewPager.getCurrentItem();
		// Page 5 is the last page of the wizard
		boolean isLast = index == 5;
		ProgressBar progressBar = findViewById(R.id.progress);
		// Progress follows the page index directly, so on the BIOS page (position 3) the bar reads
		// 3.
		progressBar.setProgress(index);
		// Back is disabled only on the welcome page (position 0).
		findViewById(R.id.back).setEnabled(index > 0);
		((Button) findViewById(R.id.next)).setText(isLast ? R.string.setup_wizard_finish : R.string.setup_wizard_next);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// Passing null instead of savedInstanceState means no saved fragment state is restored, so
		// the adapter creates fresh page fragments instead of reusing restored ones.
		super.onCreate(null);
		setContentView(R.layout.activity_setup_wizard);

		viewPager = findViewById(R.id.view_pager);
		adapter = new WizardPagerAdapter(this);
		// With swiping disabled, the page changes only when code sets the pager's current item.
		viewPager.setUserInputEnabled(false);
		viewPager.setAdapter(adapter);

		findViewById(R.id.back).setOnClickListener(new ConfigurableClickListener2(this, 1));
		findViewById(R.id.next).setOnClickListener(new ConfigurableClickListener(this, 2));
		// Sets the starting state: on page 0, back is disabled, next shows its normal label, and
		// progress is 0.
		updateNavigation();
	}
}
