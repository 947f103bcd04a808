/*
 * Runs one game full-screen. onCreate reads the boot path, adopts the game's own settings file
 * when that file asks for it, stacks the touchscreen controller over the drawing surface and
 * starts the EmulationThread. Key and generic motion events reach the surface view before normal
 * dispatch. Settings are read through the get*Setting methods, which prefer the game's file key by
 * key. The in-game menu is a dialog whose pages are swapped in a child container; every way out of
 * it reloads the touchscreen layout and decides whether the VM resumes, and onDestroy stops the
 * thread before the activity goes.
 */
package xyz.calvevia.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.albeto.highsystem.AccessGate;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.listeners.AchievementListFragment;
import app.listeners.ActivityRecreateListener;
import app.listeners.ActivityToggleListener;
import app.listeners.ChooseDiscImagePreferenceListener;
import app.listeners.EmulationCancelListener;
import app.listeners.EmulationClickListener;
import app.listeners.EmulationDismissListener;
import app.listeners.EmulationThread;
import app.listeners.EnableActionListener;
import app.listeners.EnableClickListener;
import app.listeners.FilePreferenceStore;
import app.listeners.GameInfo;
import app.listeners.ImportPickerListener;
import app.listeners.InputDeviceChangeListener;
import app.listeners.ListenerDispatcher;
import app.listeners.PatchCodeWarningPreferenceListener;
import app.listeners.PatchMenuListener;
import app.listeners.PreferenceActionListener;
import app.listeners.PreferenceClickListener2;
import app.listeners.SaveStateSlotListener;
import app.listeners.SettingsClickListener;
import app.listeners.SwitchClickListener;
import app.listeners.TabConfigPrefListener;
import app.listeners.ViewClickListener;

/**
 * The emulation screen: started with the extras "bootPath" (the game) and "saveStatePath" (a state
 * to load, optional), behind the licence gate. It runs the core's VM on an EmulationThread under
 * the touchscreen controller; back opens the in-game menu, which pauses the VM until it closes.
 */
public final class EmulationActivity extends AppCompatActivity
{
	public SharedPreferences preferences;
	/** The game's own settings file when the game uses its own controller settings, else null. */
	public FilePreferenceStore activeSettings;
	public EmulationSurfaceView surfaceView;
	public TouchscreenController touchscreenController;
	public EmulationThread emulationThread;
	/** Set by the analog toggle: the touchscreen shows the digital layout whatever its view setting. */
	public boolean digitalPadFallback;
	public InputDeviceChangeListener inputDeviceListener;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Like the main screen, it starts without the saved fragments: its dialogs take their
		// contents when they are built and can't be made again from saved state.
		super.onCreate(null);
		// When the gate refuses, onCreate stops here with no view, thread or input listener set
		// up, which is why onDestroy, onConfigurationChanged and the event handlers check those
		// fields for null.
		if (!AccessGate.ensure(this))
			return;
		NativeLibrary.initializeOnce(getApplicationContext(), false);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final String bootPath = getIntent().getStringExtra("bootPath");
		// No boot path or no list entry leaves activeSettings null, so every setting then comes
		// from the shared preferences.
		final GameListEntry entry = bootPath != null ? NativeLibrary.getGameListEntry(bootPath) : null;
		// A CRC of 0 gets no per-game file; otherwise the game's file is used only when its own
		// Pad/UseGameSettingsForController flag is true.
		if (entry != null && entry.getCRC() != 0)
		{
			final FilePreferenceStore gameSettings = new FilePreferenceStore(NativeLibrary.getGameSettingsPath(entry.getCRC()));
			if (gameSettings.getBoolean("Pad/UseGameSettingsForController", false))
				activeSettings = gameSettings;
		}

		// Any other value, including the default unspecified, leaves the orientation to the
		// system.
		switch (preferences.getString("UI/EmulationActivityOrientation", "unspecified"))
		{
			case "portrait": setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT); break;
			case "landscape": setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); break;
			case "sensor": setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR); break;
			default: break;
		}
		// Lets the picture extend into the display cutout along the short edges; without the
		// setting the window keeps its default cutout handling.
		if (preferences.getBoolean("UI/ExpandToCutout", false))
			getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

		// The controller is added after the surface, so it is drawn on top and gets touches first.
		final FrameLayout root = new FrameLayout(this);
		surfaceView = new EmulationSurfaceView(this, null);
		touchscreenController = new TouchscreenController(this);
		root.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		root.addView(touchscreenController, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(root);

		inputDeviceListener = new InputDeviceChangeListener(this);
		getSystemService(InputManager.class).registerInputDeviceListener(inputDeviceListener, null);
		// The external controller list must be filled before updateTouchscreenController, which
		// shows no touch layout while that list is not empty.
		surfaceView.refreshInputDevices();
		updateTouchscreenController();

		// Without a saveStatePath extra the thread is given null.
		emulationThread = new EmulationThread(this, bootPath, getIntent().getStringExtra("saveStatePath"));
		emulationThread.start();
	}

	@Override
	protected void onDestroy()
	{
		// Null when the gate stopped onCreate early, as is emulationThread.
		if (inputDeviceListener != null)
			getSystemService(InputManager.class).unregisterInputDeviceListener(inputDeviceListener);
		if (emulationThread != null)
		{
			// The activity is going anyway, so the thread must not finish it again.
			synchronized (emulationThread)
			{
				emulationThread.running = false;
			}
			// The interrupt wakes the thread if it is waiting; join then waits at most 2000 ms,
			// and the activity goes on being destroyed even if the thread has not ended.
			emulationThread.interrupt();
			try
			{
				emulationThread.join(2000);
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag that catching the exception cleared.
				Thread.currentThread().interrupt();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Null when onCreate stopped at the gate.
		if (touchscreenController != null)
			touchscreenController.updateOrientation();
	}

	@Override
	public void onBackPressed()
	{
		// Any editMode other than 1 means the layout editor is open, so back leaves the editor
		// instead of opening the menu.
		if (touchscreenController != null && touchscreenController.editMode != 1)
			touchscreenController.exitEditMode();
		else
			openPauseMenu();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Controller keys the surface view accepts never reach normal dispatch; back, home, volume
		// and power are refused there, so back still reaches onBackPressed.
		if (surfaceView != null && surfaceView.handleKeyEvent(event))
			return true;
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event)
	{
		// Gamepad and joystick moves are consumed here; other motion events take the normal path.
		if (surfaceView != null && surfaceView.handleMotionEvent(event))
			return true;
		return super.dispatchGenericMotionEvent(event);
	}

	/** Pauses the VM and shows the in-game menu. */
	public void openPauseMenu()
	{
		// Paused before the dialog is shown; the way the menu is left decides whether the VM
		// resumes.
		NativeLibrary.pauseVM(true);
		new MenuDialogFragment(this).show(getSupportFragmentManager(), "MenuDialogFragment");
	}

	public void resumeVM()
	{
		NativeLibrary.pauseVM(false);
	}

	/** The VM stops; its thread then finishes this activity. */
	public void exit()
	{
		NativeLibrary.shutdownVM();
	}

	public String getStringSetting(String key, String defaultValue)
	{
		// The game's file wins only for keys it actually contains. Example: with the game file in
		// use and only TouchscreenController/View stored in it, View comes from that file while
		// HapticFeedback falls back to the shared preferences. With activeSettings null, every key
		// is read from the preferences.
		return activeSettings != null && activeSettings.contains(key) ? activeSettings.getString(key, defaultValue) : preferences.getString(key, defaultValue);
	}

	public int getIntSetting(String key, int defaultValue)
	{
		return activeSettings != null && activeSettings.contains(key) ? activeSettings.getInt(key, defaultValue) : preferences.getInt(key, defaultValue);
	}

	public float getFloatSetting(String key, float defaultValue)
	{
		return activeSettings != null && activeSettings.contains(key) ? activeSettings.getFloat(key, defaultValue) : preferences.getFloat(key, defaultValue);
	}

	public boolean getBoolSetting(String key, boolean defaultValue)
	{
		return activeSettings != null && activeSettings.contains(key) ? activeSettings.getBoolean(key, defaultValue) : preferences.getBoolean(key, defaultValue);
	}

	/**
	 * Loads the touchscreen layout of the chosen port's pad, or of USB port 1's light gun; none
	 * while an external controller is connected.
	 */
	public void updateTouchscreenController()
	{
		final boolean haptic = getBoolSetting("TouchscreenController/HapticFeedback", false);
		final boolean glidable = getBoolSetting("TouchscreenController/TouchGliding", false);
		final boolean exclusive = getBoolSetting("TouchscreenController/BindToRightStick", false);
		// The fallback from the analog toggle overrides the View setting, and a connected external
		// controller overrides both with none.
		String view = digitalPadFallback ? "digital" : getStringSetting("TouchscreenController/View", "analog_stick");
		if (surfaceView.hasExternalController())
			view = "none";
		final String usbType = getStringSetting(ControllerSettingsFragment.usbTypeKey(1), "None");
		// A light gun on USB port 1 takes over the touchscreen whatever pad is set, unless the
		// view is none.
		if (!view.equals("none") && usbType.equals("lightgun"))
		{
			touchscreenController.loadUsbLayout(this, 0, usbType, 0, "lightgun", haptic, glidable, exclusive);
			return;
		}
		// PortIndex is stored as a string and counts from 0, while padTypeKey counts from 1: index
		// 0 reads the key for port 1, whose default is DualShock2, and other ports default to
		// None. A value that is not a number throws NumberFormatException.
		final int port = Integer.parseInt(getStringSetting("TouchscreenController/PortIndex", "0"));
		final String padType = getStringSetting(ControllerSettingsFragment.padTypeKey(port + 1), port == 0 ? "DualShock2" : "None");
		touchscreenController.loadLayout(this, port, padType, view, haptic, glidable, exclusive);
	}

	/** Hands the changed settings to the core and reloads the touchscreen layout. */
	public static void reloadAfterSettingsChange(EmulationActivity activity)
	{
		// The core takes the new settings before the patches are reloaded, and the layout is
		// chosen last from the same settings.
		NativeLibrary.applySettings();
		NativeLibrary.reloadPatches();
		activity.updateTouchscreenController();
	}

	/** Without achievements the VM resumes at once; else it resumes when their list closes. */
	public static void showAchievements(EmulationActivity activity)
	{
		final Achievement[] achievements = NativeLibrary.getCheevoList();
		// A null list shows nothing, so the VM is resumed here; no list will close to do it.
		if (achievements == null)
		{
			activity.resumeVM();
			return;
		}
		final AchievementListFragment fragment = new AchievementListFragment(achievements);
		fragment.dismissListener = new EmulationDismissListener(activity);
		fragment.show(activity.getSupportFragmentManager(), "fragment_achievement_list");
	}

	/** The save-state slots of the running game; the one chosen is saved or loaded. */
	public void showSaveStates(boolean saving)
	{
		final GameInfo game = NativeLibrary.getGameInfo();
		// Without game info, or when hasPnach is false, a toast replaces the grid and the VM is
		// resumed here, since no dismiss listener will be set.
		if (game == null || !game.hasPnach())
		{
			Toast.makeText(this, R.string.emulation_menu_no_game, Toast.LENGTH_LONG).show();
			resumeVM();
			return;
		}
		// Slots are found by the game's serial and CRC.
		final List<SaveState> saveStates = SaveState.listSaveStates(this, game.serial, game.crc);
		final SaveStateGridFragment fragment = new SaveStateGridFragment(saveStates,
			getString(saving ? R.string.emulation_menu_save_state : R.string.emulation_menu_load_state));
		fragment.selectionListener = new SaveStateSlotListener(this, saving);
		fragment.dismissListener = new EmulationDismissListener(this);
		fragment.show(getSupportFragmentManager(), "SaveStateGridFragment");
	}

	/** The patches menu of the running game; the VM stays paused until an item or a cancel. */
	public void showPatchesMenu()
	{
		NativeLibrary.pauseVM(true);
		final boolean enableCheats = preferences.getBoolean("EmuCore/EnableCheats", false);
		// The order matters: the click listener receives the chosen item's index in this array,
		// and the fourth item is worded from the same cheat setting that is handed to
		// PatchMenuListener.
		final CharSequence[] items = {
			getString(R.string.patches_menu_add_patch_code), getString(R.string.patches_menu_edit_pnach),
			getString(R.string.patches_menu_clear),
			getString(enableCheats ? R.string.patches_menu_disable_cheats : R.string.patches_menu_enable_cheats),
			getString(R.string.emulation_menu_resume),
		};
		// A cancel goes to EmulationCancelListener; an item pick goes to PatchMenuListener; until
		// one of them, the VM stays paused.
		new AlertDialog.Builder(this)
			.setTitle(R.string.patches_menu_title)
			.setItems(items, new PatchMenuListener(this, enableCheats))
			.setOnCancelListener(new EmulationCancelListener(this))
			.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a result without data gives a null uri; cases 2 and 4 don't use it.
		final Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
		switch (requestCode)
		{
			case 1: // a disc image for the drive, only one that AccessGate would let boot
				// The disc goes to the core only when the gate allows it; otherwise the pick is
				// dropped without a message.
				if (uri != null && AccessGate.boots(this, uri.toString()))
					NativeLibrary.changeDisc(uri.toString());
				break;
			case 2: // the pnach file was edited
				NativeLibrary.reloadPatches();
				break;
			case 3: // a patch file to add
				if (uri != null)
					importPatchFile(uri);
				break;
			case 4: // the settings screen
				// Whatever the result code, coming back from settings reapplies them and resumes,
				// because the main menu left the VM paused when it started that screen.
				reloadAfterSettingsChange(this);
				resumeVM();
				break;
			default:
				break;
		}
	}

	/** Adds the picked file's text as one patch code named after the file. */
	public void importPatchFile(Uri uri)
	{
		// The display name may be null; the last path segment is the fallback, taken only after
		// the file has been read.
		String name = FileHelper.getDocumentNameFromUri(this, uri);
		try (InputStream in = getContentResolver().openInputStream(uri))
		{
			// The whole file is read into memory and decoded as UTF-8.
			final String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			if (name == null)
				name = uri.getLastPathSegment();
			// A false from addPatch, or an exception while opening or reading, ends at the failure
			// toast below; only success returns early.
			if (NativeLibrary.addPatch(name, text))
			{
				Toast.makeText(this, getString(R.string.add_patch_code_success, name), Toast.LENGTH_LONG).show();
				return;
			}
		}
		catch (Exception e)
		{
			// Reported below, as a code that cannot be added.
		}
		Toast.makeText(this, R.string.add_patch_code_failure, Toast.LENGTH_LONG).show();
	}

	/** Adds a clickable entry to a menu page. */
	static void addItem(PreferenceGroup group, String key, int title, Preference.OnPreferenceClickListener listener)
	{
		final Preference preference = new Preference(group.getContext());
		preference.setKey(key);
		preference.setTitle(title);
		// Without reserved icon space, the item titles start at the left edge.
		preference.setIconSpaceReserved(false);
		preference.setOnPreferenceClickListener(listener);
		group.addPreference(preference);
	}

	/**
	 * The in-game menu: page 1 is the main menu, 2 the quick menu, 3 the achievements and the
	 * settings page the controller settings.
	 */
	public static final class MenuDialogFragment extends DialogFragment
	{
		public final EmulationActivity activity;
		/**
		 * Stays 0 until the first showPage, so onViewCreated always builds page 1.
		 */
		public int page;

		public MenuDialogFragment(EmulationActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// A frameless dialog in the overlay style.
			setStyle(STYLE_NO_FRAME, R.style.EmulationActivityOverlay);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			final View view = inflater.inflate(R.layout.fragment_emulation_menu, container, false);
			view.setOnClickListener(new EnableActionListener(this));
			view.findViewById(R.id.menu_main).setOnClickListener(new ActivityToggleListener(this));
			view.findViewById(R.id.menu_quick).setOnClickListener(new ViewClickListener(this, 1));
			view.findViewById(R.id.menu_achievements).setOnClickListener(new SwitchClickListener(this, 2));
			view.findViewById(R.id.menu_settings).setOnClickListener(new EmulationClickListener(this));
			view.findViewById(R.id.close).setOnClickListener(new EnableClickListener(this));
			return view;
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState)
		{
			super.onViewCreated(view, savedInstanceState);
			// Runs once the view exists, because showPage commits into the menu_content container
			// inside that view.
			showPage(1, false);
		}

		/** A page that is shown already is built again only when reload is set. */
		public void showPage(int page, boolean reload)
		{
			// Example: a second tap on the quick menu while page is 2 does nothing.
			// showSettingsPage passes reload as true, so page 4 is built anew each time.
			if (page == this.page && !reload)
				return;
			this.page = page;
			final Fragment fragment;
			if (page == 1)
				fragment = new MainMenuFragment(this);
			else if (page == 2)
				fragment = new QuickMenuFragment(this);
			else if (page == 3)
				fragment = new AchievementsMenuFragment(this);
			else
			{
				// Any page number outside 1 to 3 builds the controller settings, given the running
				// activity's touchscreen controller and the game's settings file, which is null
				// when the game has none in use.
				final ControllerSettingsFragment settings = new ControllerSettingsFragment();
				settings.touchscreenController = activity.touchscreenController;
				settings.gameSettings = activity.activeSettings;
				settings.profileListener = new ActivityRecreateListener(this);
				settings.resetListener = new TabConfigPrefListener(this);
				settings.dismissListener = new ImportPickerListener(this);
				settings.preferenceChangeListener = new SettingsClickListener(this, 0);
				fragment = settings;
			}
			// commitNow swaps the page at once, so the new fragment is in place when showPage
			// returns.
			getChildFragmentManager().beginTransaction().replace(R.id.menu_content, fragment).commitNow();
		}

		public void showSettingsPage()
		{
			showPage(4, true);
		}

		/**
		 * Closes the menu; the VM resumes only when resume is set. Settings changed on the
		 * controller page take effect here, before a caller may start editing the layout.
		 */
		public void dismissMenu(boolean resume)
		{
			dismiss();
			activity.updateTouchscreenController();
			// Without resume the VM stays paused for whatever the caller starts next.
			if (resume)
				activity.resumeVM();
		}

		@Override
		public void onCancel(DialogInterface dialog)
		{
			// Unlike dismissMenu, a cancel always resumes the VM after updating the layout.
			super.onCancel(dialog);
			activity.updateTouchscreenController();
			activity.resumeVM();
		}
	}

	public static final class MainMenuFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener
	{
		public final MenuDialogFragment dialog;
		public final EmulationActivity activity;

		public MainMenuFragment(MenuDialogFragment dialog)
		{
			this.dialog = dialog;
			this.activity = dialog.activity;
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
		{
			final PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(requireContext());
			addItem(screen, "resume", R.string.emulation_menu_resume, this);
			addItem(screen, "save_state", R.string.emulation_menu_save_state, this);
			addItem(screen, "load_state", R.string.emulation_menu_load_state, this);
			// Change disc and patches have their own listeners; every other item goes to
			// onPreferenceClick below.
			addItem(screen, "change_disc", R.string.emulation_menu_change_disc, new ChooseDiscImagePreferenceListener(this));
			addItem(screen, "patches", R.string.emulation_menu_patches, new PatchCodeWarningPreferenceListener(this));
			addItem(screen, "settings", R.string.emulation_menu_settings, this);
			addItem(screen, "edit_touchscreen_layout", R.string.emulation_menu_edit_touchscreen_layout, this);
			addItem(screen, "reset", R.string.emulation_menu_reset, this);
			addItem(screen, "exit", R.string.emulation_menu_exit, this);
			setPreferenceScreen(screen);
		}

		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			// Every branch closes the menu, but only reset and the default, which is resume, let
			// the VM run again. The other items leave it paused for what they start: the
			// save-state grid, the settings screen, the layout editor or the shutdown.
			switch (preference.getKey())
			{
				case "save_state":
				case "load_state":
					dialog.dismissMenu(false);
					activity.showSaveStates(preference.getKey().equals("save_state"));
					break;
				case "settings":
					dialog.dismissMenu(false);
					activity.startActivityForResult(new Intent(activity, SettingsActivity.class), 4);
					break;
				case "edit_touchscreen_layout":
					// The VM stays paused until the editor's Done.
					dialog.dismissMenu(false);
					activity.touchscreenController.enterEditMode(2);
					break;
				case "reset":
					// The reset is issued while the VM is still paused, and then the menu resumes
					// it.
					NativeLibrary.resetVM();
					dialog.dismissMenu(true);
					break;
				case "exit":
					dialog.dismissMenu(false);
					activity.exit();
					break;
				default:
					dialog.dismissMenu(true);
					break;
			}
			return true;
		}
	}

	public static final class QuickMenuFragment extends PreferenceFragmentCompat
	{
		public final MenuDialogFragment dialog;

		public QuickMenuFragment(MenuDialogFragment dialog)
		{
			this.dialog = dialog;
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
		{
			final PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(requireContext());
			addItem(screen, "toggle_fast_forward", R.string.emulation_menu_toggle_fast_forward, new PreferenceClickListener2(this, 0));
			setPreferenceScreen(screen);
		}
	}

	public static final class AchievementsMenuFragment extends PreferenceFragmentCompat
	{
		public final MenuDialogFragment dialog;
		public final EmulationActivity activity;

		public AchievementsMenuFragment(MenuDialogFragment dialog)
		{
			this.dialog = dialog;
			this.activity = dialog.activity;
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
		{
			final PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(requireContext());
			addItem(screen, "achievements", R.string.emulation_menu_achievements, new PreferenceActionListener(this, 1));
			addItem(screen, "leaderboards", R.string.emulation_menu_leaderboards, new ListenerDispatcher(this, 1));
			setPreferenceScreen(screen);
		}
	}
}
