/*
 * Builds the controller settings screen as a tabbed pager and writes default controller
 * configuration. onViewCreated reads the multitap state to work out how many pad tabs exist,
 * records their titles and one-based pad numbers, and hands them to ControllerPagerAdapter. The
 * adapter maps each page position to a general, touchscreen, per-pad, USB-port or hotkey fragment.
 * Every child fragment stores values in the per-game FilePreferenceStore when isPerGameSettings()
 * is true, and in the default shared preferences otherwise, and adds the binding preferences it
 * creates to the parent's shared bindingPreferences list. The static initDefaults fills a store
 * with defaults for pads, macros, vibration, the touchscreen layout and USB devices, and both
 * profile saving and the per-game reset call it.
 */
package xyz.calvevia.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.listeners.ClearBindingsPreferenceListener;
import app.listeners.ClearGameSettingsListener;
import app.listeners.ClearOrDismissClickListener;
import app.listeners.ControllerMappingListener;
import app.listeners.FilePreferenceStore;
import app.listeners.GameSettingsClickListener;
import app.listeners.GameSettingsToggleListener;
import app.listeners.HostPreferenceClickListener;
import app.listeners.InputProfileSelectListener;
import app.listeners.ListenerDispatcher;
import app.listeners.LoadProfilePreferenceListener;
import app.listeners.MenuItemListener;
import app.listeners.MultitapPort2Listener;
import app.listeners.PreferenceActionListener;
import app.listeners.PreferenceChangeListener;
import app.listeners.PreferenceClickHandler;
import app.listeners.PreferenceClickListener;
import app.listeners.PreferenceStore;
import app.listeners.SettingChangeListener;
import app.listeners.SettingsActionListener;
import app.listeners.SettingsClickListener;
import app.listeners.SettingsPreferenceClickListener;
import app.listeners.TabConfigPrefListener;
import androidx.preference.PreferenceDataStore;

public class ControllerSettingsFragment extends Fragment
{
	/**
	 * Letters appended to a port's tab title when that port has a multitap: index 0 is the pad
	 * plugged into the port itself and 1-3 are the extra multitap slots.
	 */
	public static final char[] portLetters = new char[] {'A', 'B', 'C', 'D'};
	/**
	 * Zero-based pad indices in tab order: pad 0, then multitap slots 2-4 of port 1, then pad 1,
	 * then slots 5-7 of port 2. Adding 1 gives the PadN number used in keys, so with both
	 * multitaps on, the tabs show pads 1,3,4,5,2,6,7,8.
	 */
	public static final int[] portOrder = new int[] {0, 2, 3, 4, 1, 5, 6, 7};

	public ControllerPagerAdapter pagerAdapter;
	public ViewPager2 viewPager;

	/**
	 * When null, TouchscreenFragment disables the layout-editing actions and attaches no listeners
	 * to them.
	 */
	public TouchscreenController touchscreenController;
	/**
	 * Per-game store, or null when no game is in context; it is used for reads and writes only
	 * when its Pad/UseGameSettingsForController flag is true.
	 */
	public FilePreferenceStore gameSettings;
	public ProfileListener profileListener;
	/**
	 * Attached by TouchscreenFragment to the TouchscreenController/View list when it is non-null.
	 */
	public Preference.OnPreferenceChangeListener preferenceChangeListener;
	/**
	 * Notified at the end of ControllerFragment.resetToDefaults, after the per-game defaults have
	 * been written.
	 */
	public ResetListener resetListener;
	public DismissListener dismissListener;

	/**
	 * Registry of every binding preference the child fragments create, shared across tabs;
	 * PadFragment and UsbDeviceFragment remove their entries when they rebuild their content,
	 * while HotkeyPreferenceFragment only adds to it.
	 */
	public final ArrayList<InputBindingPreference> bindingPreferences = new ArrayList<>();

	/**
	 * Filled in onViewCreated before the pager adapter exists; getItemCount and createFragment
	 * read these, so they must be set first. tabPorts holds one-based pad numbers parallel to
	 * tabTitles.
	 */
	public int portCount = 0;
	public String[] tabTitles = null;
	public int[] tabPorts = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The view is returned unattached because the fragment manager attaches it to the
		// container itself.
		return inflater.inflate(R.layout.fragment_controller_settings, container, /*attachToRoot=*/ false);
	}

	/**
	 * Writes a full default configuration through a PreferenceStore built from parentWriter and
	 * writer. Pads 1-8 get their type, binds, settings, four macros and motor scales; the
	 * touchscreen layout comes next and USB ports 1-2 last. Nothing is persisted until the commit
	 * or endBatch step at the end.
	 */
	public static void initDefaults(Context context, FilePreferenceStore parentWriter, FilePreferenceStore writer)
	{
		PreferenceStore store = new PreferenceStore(context, parentWriter, writer);

		store.putBoolean("Pad/MultitapPort1", false);
		store.putBoolean("Pad/MultitapPort2", false);
		store.putFloat("Pad/PointerXScale", 8.0f);
		store.putFloat("Pad/PointerYScale", 8.0f);

		// Pad numbers are one-based here, matching the PadN keys and tabPorts.
		for (int i = 1; i <= 8; i++)
		{
			final String typeKey = padTypeKey(i);
			// Pad 1 defaults to DualShock2 and all other pads to None. The type is read before the
			// put below, so the existing type, not the default, decides which binds and settings
			// are handled next.
			final String def = i == 1 ? "DualShock2" : "None";
			final String type = store.getString(typeKey, def);
			store.putString(typeKey, def);

			if (type.equals("None"))
				continue;

			// For example, pad 3 gives the prefix "Pad3/", so a bind named X is handled under
			// "Pad3/X".
			final String keyPrefix = FileHelper.format("Pad%d/", i);

			// Each bind the type reports is copied as a string set; a null array means the type
			// has no binds and the step is skipped.
			final InputBindingInfo[] binds = NativeLibrary.getPadBinds(type, true);
			if (binds != null)
			{
				for (InputBindingInfo bind : binds)
					store.copyStringSet(keyPrefix + bind.getName());
			}

			final SettingInfo[] settings = NativeLibrary.getPadSettings(type);
			if (settings != null)
			{
				for (SettingInfo setting : settings)
					setting.copyValue(store, keyPrefix);
			}

			// Each pad gets four macros, keyed Macro1-Macro4 under the pad prefix, each with
			// Binds, Frequency and Pressure sub-keys.
			for (int j = 1; j <= 4; j++)
			{
				final String macroKey = FileHelper.format("%sMacro%d", keyPrefix, j);
				store.copyStringSet(macroKey);
				store.putString(macroKey + "Binds", null);
				store.putInt(macroKey + "Frequency", 0);
				store.putFloat(macroKey + "Pressure", 1.0f);
			}

			// Capability 1 is the only case given two motor scales here; any other value writes no
			// motor keys.
			final int capabilities = NativeLibrary.getPadVibrationCapabilities(type);
			if (capabilities == 1)
			{
				store.putFloat(keyPrefix + "LargeMotorScale", 1.0f);
				store.putFloat(keyPrefix + "SmallMotorScale", 1.0f);
			}
		}

		store.putInt("TouchscreenController/Opacity", 75);
		store.putInt("TouchscreenController/AutoHideTime", 0);
		store.putString("TouchscreenController/PortIndex", "0");
		store.putString("TouchscreenController/View", "analog_stick");
		store.putBoolean("TouchscreenController/AutoHide", false);
		store.putBoolean("TouchscreenController/TouchGliding", false);
		store.putBoolean("TouchscreenController/HapticFeedback", false);
		store.putBoolean("TouchscreenController/BindToRightStick", false);

		// For each input type and orientation, every button gets visibility (on only for standard
		// buttons), a zero translation and scale 1.0; the toggle flag is written once per input
		// type and button, without orientation.
		for (String type : TouchscreenController.INPUT_TYPES)
		{
			for (String orientation : TouchscreenController.ORIENTATIONS)
			{
				for (String buttonName : TouchscreenController.ALL_BUTTON_NAMES)
				{
					store.putBoolean(TouchscreenController.visibleKey(type, buttonName, orientation),
							TouchscreenController.isStandardButton(buttonName));
					store.putFloat(TouchscreenController.xTranslationKey(type, buttonName, orientation), 0.0f);
					store.putFloat(TouchscreenController.yTranslationKey(type, buttonName, orientation), 0.0f);
					store.putFloat(TouchscreenController.scaleKey(type, buttonName, orientation), 1.0f);
				}
			}

			for (String buttonName : TouchscreenController.ALL_BUTTON_NAMES)
				store.putBoolean(TouchscreenController.toggleKey(type, buttonName), false);
		}

		// USB ports 1 and 2 are handled like pads, but their type defaults to None and an empty
		// type is skipped too.
		for (int i = 1; i <= 2; i++)
		{
			final String typeKey = usbTypeKey(i);
			final String type = store.getString(typeKey, "None");
			store.putString(typeKey, "None");
			if (type.isEmpty() || type.equals("None"))
				continue;

			try
			{
				// For example, port 1 with a device type T gives the prefix "USB1/T_", and the
				// subtype key "USB1/T_subtype".
				final String devKeyPrefix = FileHelper.format("USB%d/%s_", i, type);
				final String key = usbSubtypeKey(i, type);
				final String typeString = store.getString(key, "0");
				// The subtype is stored as a decimal string: "2" gives 2, while a non-numeric or
				// negative value throws and drops into the catch below.
				final int subType = Integer.parseUnsignedInt(typeString);

				store.putString(key, "0");

				// bindings
				final InputBindingInfo[] buttons = NativeLibrary.getUSBDeviceBinds(type, subType, true);
				if (buttons != null)
				{
					for (InputBindingInfo info : buttons)
						store.copyStringSet(devKeyPrefix + info.getName());
				}

				// settings
				final SettingInfo[] settings = NativeLibrary.getUSBDeviceSettings(type, subType);
				if (settings != null)
				{
					for (SettingInfo info : settings)
						info.copyValue(store, devKeyPrefix);
				}
			}
			catch (Exception e)
			{
				// A failure is only logged; the loop continues with the next port, and any writes
				// made for this port before the failure remain.
				e.printStackTrace();
			}
		}

		// Without a remote writer, the local editor is committed synchronously; otherwise the
		// remote batch is closed only if usingRemote marks it as open, and the flag is then
		// cleared.
		if (!store.hasRemoteWriter())
			store.editor.commit();
		else if (store.usingRemote)
		{
			store.remoteWriter.endBatch();
			store.usingRemote = false;
		}
	}


	// Reads the multitap state of both ports, preferring per-game values when they exist.
	public static boolean[] readMultitapEnabled(SharedPreferences sp, FilePreferenceStore gs)
	{
		final boolean[] result = new boolean[2];
		for (int i = 0; i < 2; i++)
		{
			final String key = (i == 0) ? "Pad/MultitapPort1" : "Pad/MultitapPort2";
			// The per-game value is used only if gs actually contains the key: for example, gs
			// holding just MultitapPort1=true with sp holding MultitapPort2=true gives {true,
			// true}.
			result[i] = (gs != null && gs.contains(key)) ? gs.getBoolean(key, false) : sp.getBoolean(key, false);
		}
		return result;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
		// The per-game store is consulted only when per-game controller settings are active;
		// otherwise only the global values count.
		final boolean[] multitap = readMultitapEnabled(sp, isPerGameSettings() ? gameSettings : null);
		// Each port contributes 4 tabs with a multitap and 1 without, so portCount is 2, 5 or 8;
		// for example, only port 1 enabled gives 4 + 1 = 5.
		portCount = (multitap[0] ? 4 : 1) + (multitap[1] ? 4 : 1);

		tabTitles = new String[portCount];
		tabPorts = new int[portCount];

		int tabIndex = 0;
		// Tracing only port 1 enabled: ports 0,2,3,4 become "Port 1" plus A,B,C,D as pads 1,3,4,5;
		// port 1 becomes a plain "Port 2" as pad 2; ports 5-7 are skipped.
		for (int i = 0; i < 8; i++)
		{
			final int port = portOrder[i];
			// Ports 0 and 1 map to themselves, 2-4 to multitap 0 and 5-7 to multitap 1, so
			// multitapIdx is also the physical port index.
			final int multitapIdx = (port > 4) ? 1 : (port > 1) ? 0 : port;
			final boolean isMultitapPort = (port >= 2);

			if (isMultitapPort && !multitap[multitapIdx])
				continue;

			// Gives 0 for the pad on the port itself, and 1-3 for the multitap slots (2-4 minus 1,
			// or 5-7 minus 4).
			final int portLetterIdx = (port > 4) ? (port - 4) : (port > 1) ? (port - 1) : 0;
			final String basePort = getString(R.string.controller_settings_tab_port, multitapIdx + 1);
			// The letter is appended only when that port has a multitap, so a port without one
			// shows the bare port title.
			tabTitles[tabIndex] = multitap[multitapIdx] ? (basePort + portLetters[portLetterIdx]) : basePort;
			tabPorts[tabIndex++] = port + 1;
		}

		// Created only after portCount and tabPorts are filled, since the adapter reads them for
		// its page count and pad pages.
		pagerAdapter = new ControllerPagerAdapter(this);

		viewPager = view.findViewById(R.id.view_pager);
		viewPager.setAdapter(pagerAdapter);

		TabLayout tabLayout = view.findViewById(R.id.tab_layout);
		// The mediator is attached after the adapter is set, so a tab is configured for each
		// adapter page.
		new TabLayoutMediator(tabLayout, viewPager, new TabConfigPrefListener(this)).attach();
	}

	/**
	 * In load mode, an empty profile list shows a message and no dialog; in save mode, a "create
	 * new" entry is appended to the list so it appears last.
	 */
	public final void showProfileDialog(boolean loadProfile)
	{
		final List<String> profiles = NativeLibrary.getInputProfileNames();
		if (loadProfile)
		{
			if (profiles.isEmpty())
			{
				Toast.makeText(getContext(), R.string.no_input_profiles_available, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else
		{
			// This changes the list returned by getInputProfileNames before it is copied into the
			// array.
			profiles.add(getString(R.string.create_new_input_profile));
		}

		final String[] profileArray = new String[profiles.size()];
		profiles.toArray(profileArray);

		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.input_profile_name);
		// The same array that is shown is passed to the listener, so a clicked index matches the
		// name at that index.
		builder.setItems(profileArray, new InputProfileSelectListener(this, loadProfile, profileArray));
		builder.setNegativeButton(R.string.dialog_cancel, ClearOrDismissClickListener.CLEAR);
		builder.create().show();
	}

	/**
	 * Writes the current configuration as defaults into a new file store at the profile path,
	 * reading from the per-game store when per-game settings are active, then reports the store's
	 * error flag.
	 */
	public final void saveInputProfile(String name)
	{
		final String path = NativeLibrary.getInputProfilePath(name);
		final FilePreferenceStore store = new FilePreferenceStore(path);
		initDefaults(getContext(), isPerGameSettings() ? gameSettings : null, store);
		// hasError is checked after initDefaults, which has already committed or ended the batch,
		// so it reflects the whole write.
		if (store.hasError)
			Toast.makeText(getContext(), "Input profile saved with errors, it may not be usable.", Toast.LENGTH_LONG).show();
		else
			Toast.makeText(getContext(), getString(R.string.input_profile_saved, name), Toast.LENGTH_LONG).show();
	}

	/**
	 * Pad 1 falls back to DualShock2 and every other pad to None, the same defaults initDefaults
	 * uses.
	 */
	public static String getPadType(SharedPreferences preferences, int padIndex)
	{
		int defType = padIndex == 1 ? 1 : 0;
		return preferences.getString(padTypeKey(padIndex), defType == 0 ? "None" : "DualShock2");
	}

	/**
	 * Same defaults as getPadType, but read from a file store rather than shared preferences.
	 */
	public static String getPadTypeFromProfile(FilePreferenceStore preferences, int padIndex)
	{
		int defType = padIndex == 1 ? 1 : 0;
		return preferences.getString(padTypeKey(padIndex), defType == 0 ? "None" : "DualShock2");
	}

	/**
	 * For example, pad 2 gives "Pad2/Type".
	 */
	public static String padTypeKey(int padIndex)
	{
		return FileHelper.format("Pad%d/Type", padIndex);
	}

	/**
	 * For example, port 1 with type T gives "USB1/T_subtype", so each device type keeps its own
	 * subtype per port.
	 */
	public static String usbSubtypeKey(int port, String type)
	{
		return FileHelper.format("USB%d/%s_subtype", port, type);
	}

	public static String usbTypeKey(int port)
	{
		return FileHelper.format("USB%d/Type", port);
	}

	/**
	 * True only when a per-game store exists and its use flag is set; the child fragments check
	 * this to choose their data store.
	 */
	public final boolean isPerGameSettings()
	{
		return gameSettings != null && gameSettings.getBoolean("Pad/UseGameSettingsForController", false);
	}

	/**
	 * Maps pager positions to fragments: two fixed pages, one page per pad tab, two USB pages,
	 * then the hotkeys page.
	 */
	public static final class ControllerPagerAdapter extends FragmentStateAdapter
	{
		public final ControllerSettingsFragment fragment;

		public ControllerPagerAdapter(ControllerSettingsFragment fragment)
		{
			super(fragment);
			this.fragment = fragment;
		}

		@Override
		public int getItemCount()
		{
			// With no multitaps, portCount is 2, giving 7 pages; with both multitaps, it gives 13.
			return 2 + fragment.portCount + 2 + 1; // Controller Settings, Touchscreen Settings, each port, USB: Port 1, USB: Port 2, Hotkeys
		}

		@Override
		public Fragment createFragment(int position)
		{
			if (position == 0)
				return new ControllerFragment(fragment);
			if (position == 1)
				return new TouchscreenFragment(fragment);

			// With portCount 2, positions 2-3 are pads tabPorts[0..1], positions 4-5 are USB ports
			// 1 and 2, and position 6 is hotkeys.
			position -= 2;
			if (position < fragment.portCount)
				return new PadFragment(fragment, fragment.tabPorts[position]);

			position -= fragment.portCount;
			if (position < 2)
				return new UsbDeviceFragment(fragment, position + 1);

			return new HotkeyPreferenceFragment(fragment);
		}
	}

	public interface ProfileListener
	{
		void onProfileLoaded();
	}

	public interface ResetListener
	{
		void onReset();
	}

	public interface DismissListener
	{
		void onDismiss();
	}

	/**
	 * Shared base that inflates an XML screen, using the per-game store when active, and offers
	 * lookups that ignore missing keys.
	 */
	public static class BasePreferenceFragment extends PreferenceFragmentCompat
	{
		public final ControllerSettingsFragment parent;
		public final int xmlRes;

		public BasePreferenceFragment(ControllerSettingsFragment parent, int xmlRes)
		{
			this.parent = parent;
			this.xmlRes = xmlRes;
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
		{
			// The data store must be set before inflation, so that inflated preferences load and
			// save through the per-game store rather than shared preferences.
			if (parent.isPerGameSettings())
				getPreferenceManager().setPreferenceDataStore(parent.gameSettings);

			setPreferencesFromResource(xmlRes, rootKey);
		}

		/**
		 * A key missing from the screen is ignored rather than failing.
		 */
		public final void setPreferenceEnabled(String key, boolean enabled)
		{
			final Preference preference = getPreferenceScreen().findPreference(key);
			if (preference != null)
				preference.setEnabled(enabled);
		}

		/**
		 * As with setPreferenceEnabled, a key missing from the screen is silently skipped.
		 */
		public final void setPreferenceListener(String key, Preference.OnPreferenceClickListener listener)
		{
			final Preference preference = getPreferenceScreen().findPreference(key);
			if (preference != null)
				preference.setOnPreferenceClickListener(listener);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState)
		{
			// super runs first because the list view exists only after the base class has set up
			// the view.
			super.onViewCreated(view, savedInstanceState);

			// Keep the scrollbar visible instead of letting it fade out.
			getListView().setScrollbarFadingEnabled(false);
		}
	}

	/**
	 * General controller page: the per-game toggle, copy or reset actions, profile load and save,
	 * and the two multitap switches.
	 */
	public static final class ControllerFragment extends BasePreferenceFragment
	{
		public ControllerFragment(ControllerSettingsFragment parent)
		{
			super(parent, R.xml.controller_preferences);
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
		{
			super.onCreatePreferences(savedInstanceState, rootKey);

			// These are computed directly rather than through isPerGameSettings, because the
			// toggle's state is needed even when the store exists but the flag is off.
			final boolean hasGameSettings = parent.gameSettings != null;
			final boolean usingGameSettings = hasGameSettings && parent.gameSettings.getBoolean("Pad/UseGameSettingsForController", false);

			Preference useGameSettingsPreference = getPreferenceScreen().findPreference("Pad/UseGameSettingsForController");
			if (useGameSettingsPreference != null)
			{
				// Without a game store, the toggle stays visible but disabled, with a summary
				// explaining why.
				useGameSettingsPreference.setEnabled(hasGameSettings);
				if (hasGameSettings)
				{
					((TwoStatePreference)useGameSettingsPreference).setChecked(usingGameSettings);
					useGameSettingsPreference.setOnPreferenceChangeListener(new GameSettingsToggleListener(this));
				}
				else
				{
					useGameSettingsPreference.setSummary(R.string.per_game_controller_unavailable);
				}
			}

			// In per-game mode, copying from the global settings is offered and reset is removed;
			// otherwise copying is removed and reset is wired.
			if (usingGameSettings)
			{
				setPreferenceListener("Pad/CopyGlobalSettings", new GameSettingsClickListener(this));

				Preference resetSettings = getPreferenceScreen().findPreference("Pad/ResetToDefaults");
				if (resetSettings != null)
					resetSettings.getParent().removePreference(resetSettings);
			}
			else
			{
				// only global can be reset
				Preference copySettings = getPreferenceScreen().findPreference("Pad/CopyGlobalSettings");
				if (copySettings != null)
					copySettings.getParent().removePreference(copySettings);

				setPreferenceListener("Pad/ResetToDefaults", new SettingsActionListener(this));
			}

			setPreferenceListener("Pad/LoadInputProfile", new LoadProfilePreferenceListener(this));
			setPreferenceListener("Pad/SaveInputProfile", new HostPreferenceClickListener(this));

			// The two multitap switches get separate listener classes, one per port.
			MenuItemListener multitap1Listener = new MenuItemListener(this);
			Preference multitap1Preference = getPreferenceScreen().findPreference("Pad/MultitapPort1");
			if (multitap1Preference != null)
				multitap1Preference.setOnPreferenceChangeListener(multitap1Listener);

			MultitapPort2Listener multitap2Listener = new MultitapPort2Listener(this);
			Preference multitap2Preference = getPreferenceScreen().findPreference("Pad/MultitapPort2");
			if (multitap2Preference != null)
				multitap2Preference.setOnPreferenceChangeListener(multitap2Listener);
		}

		/**
		 * Shows the message first, then rewrites the per-game store from scratch with no parent
		 * writer, and marks it initialized and active. Requires parent.gameSettings to be
		 * non-null.
		 */
		public final void resetToDefaults()
		{
			Toast.makeText(getContext(), R.string.per_game_controller_config_reset, Toast.LENGTH_LONG).show();
			// A null parentWriter makes initDefaults read nothing from a per-game parent; all
			// values go into gameSettings.
			initDefaults(getContext(), null, parent.gameSettings);
			parent.gameSettings.putBoolean("Pad/GameSettingsInitialized", true);
			parent.gameSettings.putBoolean("Pad/UseGameSettingsForController", true);

			// The reset listener is optional and runs only after both flags have been written.
			if (parent.resetListener != null)
				parent.resetListener.onReset();
		}
	}

	/**
	 * Touchscreen page: the layout-editing actions work only when a touchscreen controller is
	 * present.
	 */
	public static final class TouchscreenFragment extends BasePreferenceFragment
	{
		public TouchscreenFragment(ControllerSettingsFragment parent)
		{
			super(parent, R.xml.touchscreen_controller_preferences);
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
		{
			super.onCreatePreferences(savedInstanceState, rootKey);

			// All five actions are disabled together, and get listeners only when enabled, so a
			// missing controller leaves them inert.
			final boolean controllerEnabled = parent.touchscreenController != null;
			setPreferenceEnabled("TouchscreenController/AddRemoveButtons", controllerEnabled);
			setPreferenceEnabled("TouchscreenController/EditPositions", controllerEnabled);
			setPreferenceEnabled("TouchscreenController/EditScale", controllerEnabled);
			setPreferenceEnabled("TouchscreenController/ToggleButtons", controllerEnabled);
			setPreferenceEnabled("TouchscreenController/ResetLayout", controllerEnabled);

			if (controllerEnabled)
			{
				setPreferenceListener("TouchscreenController/AddRemoveButtons", new PreferenceActionListener(this, 0));
				setPreferenceListener("TouchscreenController/ToggleButtons", new ListenerDispatcher(this, 0));
				setPreferenceListener("TouchscreenController/EditPositions", new ClearGameSettingsListener(this, 0));
				setPreferenceListener("TouchscreenController/EditScale", new SettingsPreferenceClickListener(this, 0));
				setPreferenceListener("TouchscreenController/ResetLayout", new PreferenceClickListener(this, 0));
			}

			// The View list is wired only when both the preference and the parent's listener
			// exist.
			final Preference viewPreference = getPreferenceScreen().findPreference("TouchscreenController/View");
			if (viewPreference != null && parent.preferenceChangeListener != null)
				viewPreference.setOnPreferenceChangeListener(parent.preferenceChangeListener);
		}
	}

	/**
	 * Per-pad page built in code: a type list followed by categories that are filled according to
	 * the selected pad type.
	 */
	public static final class PadFragment extends BasePreferenceFragment
	{
		public static final int DEFAULT_INDEX = 0;

		public final int port;

		public PreferenceCategory bindingsCategory;
		public PreferenceCategory macrosCategory;
		public PreferenceCategory vibrationCategory;
		public PreferenceCategory settingsCategory;
		public Preference automaticMappingPref;
		public Preference clearPref;

		public PadFragment(ControllerSettingsFragment parent, int port)
		{
			// Resource 0 because onCreatePreferences is overridden without calling super, so no
			// XML is inflated.
			super(parent, 0);
			this.port = port;
		}

		/**
		 * Only InputBindingPreference children are cleared; other preferences in the category are
		 * left alone.
		 */
		public static void clearBindings(SharedPreferences.Editor editor, PreferenceCategory bindingsCategory)
		{
			for (int i = 0; i < bindingsCategory.getPreferenceCount(); i++)
			{
				Preference preference = bindingsCategory.getPreference(i);
				if (preference instanceof InputBindingPreference)
					((InputBindingPreference)preference).removeFromEditor(editor);
			}
		}

		/**
		 * Same walk as the editor overload, but writing removals to a file store.
		 */
		public static void clearBindings(FilePreferenceStore store, PreferenceCategory bindingsCategory)
		{
			for (int i = 0; i < bindingsCategory.getPreferenceCount(); i++)
			{
				Preference preference = bindingsCategory.getPreference(i);
				if (preference instanceof InputBindingPreference)
					((InputBindingPreference)preference).removeFromStore(store);
			}
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
		{
			// Repeats the base class's data-store choice, since super is not called here.
			if (parent.isPerGameSettings())
				getPreferenceManager().setPreferenceDataStore(parent.gameSettings);

			setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getContext()));
			final PreferenceScreen root = getPreferenceScreen();
			// The type comes from the same store the page edits, so per-game and global pads can
			// have different types.
			final String padType = parent.isPerGameSettings() ? getPadTypeFromProfile(parent.gameSettings, port) : getPadType(getPreferenceManager().getSharedPreferences(), port);

			final ListPreference typePreference = new ListPreference(getContext(), null);
			typePreference.setEntries(R.array.settings_controller_type_entries);
			typePreference.setEntryValues(R.array.settings_controller_type_values);
			// The type read above, so a pad never set shows (and maps for) its default type.
			typePreference.setDefaultValue(padType);
			// The type list uses the screen's data store explicitly, so it reads and writes the
			// same store as the rest of the page.
			typePreference.setPreferenceDataStore(root.getPreferenceDataStore());
			typePreference.setKey(padTypeKey(port));
			typePreference.setTitle(R.string.settings_controller_type);
			typePreference.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
			typePreference.setIconSpaceReserved(false);
			typePreference.setOnPreferenceChangeListener(new PreferenceChangeListener(this));
			root.addPreference(typePreference);

			// The mapping and clear actions start hidden, and addPadPreferences shows them only
			// when the type has binds.
			automaticMappingPref = new Preference(getContext());
			automaticMappingPref.setTitle(R.string.controller_settings_automatic_mapping);
			automaticMappingPref.setSummary(R.string.controller_settings_summary_automatic_mapping);
			automaticMappingPref.setIconSpaceReserved(false);
			automaticMappingPref.setOnPreferenceClickListener(new ControllerMappingListener(this, typePreference));
			automaticMappingPref.setVisible(false);
			root.addPreference(automaticMappingPref);

			clearPref = new Preference(getContext());
			clearPref.setTitle(R.string.controller_settings_clear_controller_bindings);
			clearPref.setSummary(R.string.controller_settings_summary_clear_controller_bindings);
			clearPref.setIconSpaceReserved(false);
			clearPref.setOnPreferenceClickListener(new ClearBindingsPreferenceListener(this));
			clearPref.setVisible(false);
			root.addPreference(clearPref);

			// Every category starts hidden, so a type without binds, vibration or settings shows
			// none of these sections.
			bindingsCategory = new PreferenceCategory(getContext(), null);
			bindingsCategory.setTitle(R.string.controller_settings_category_bindings);
			bindingsCategory.setIconSpaceReserved(false);
			bindingsCategory.setVisible(false);
			root.addPreference(bindingsCategory);

			macrosCategory = new PreferenceCategory(getContext(), null);
			macrosCategory.setTitle(R.string.controller_settings_category_macros);
			macrosCategory.setIconSpaceReserved(false);
			macrosCategory.setVisible(false);
			root.addPreference(macrosCategory);

			vibrationCategory = new PreferenceCategory(getContext(), null);
			vibrationCategory.setTitle(R.string.controller_settings_category_vibration);
			vibrationCategory.setIconSpaceReserved(false);
			vibrationCategory.setVisible(false);
			root.addPreference(vibrationCategory);

			settingsCategory = new PreferenceCategory(getContext(), null);
			settingsCategory.setTitle(R.string.controller_settings_category_settings);
			settingsCategory.setIconSpaceReserved(false);
			settingsCategory.setVisible(false);
			root.addPreference(settingsCategory);

			// The screen is populated once for the initial type; clearPadPreferences followed by
			// addPadPreferences with another type rebuilds it.
			addPadPreferences(padType);
		}

		/**
		 * Fills the hidden categories for the given pad type from the native tables, showing each
		 * section only when the type provides content for it. Each binding preference is added
		 * both to its category and to the parent's registry.
		 */
		@SuppressLint("DefaultLocale")
		public final void addPadPreferences(String type)
		{
			final PreferenceScreen root = getPreferenceScreen();
			final InputBindingInfo[] binds = NativeLibrary.getPadBinds(type, true);
			final SettingInfo[] settings = NativeLibrary.getPadSettings(type);
			final int vibrationCapabilities = NativeLibrary.getPadVibrationCapabilities(type);
			final PreferenceDataStore dataStore = root.getPreferenceDataStore();

			// Binds and macros go together: a type with no bind list also gets no macros, mapping
			// or clear action.
			if (binds != null)
			{
				automaticMappingPref.setVisible(true);
				clearPref.setVisible(true);

				bindingsCategory.setVisible(true);
				for (InputBindingInfo info : binds)
				{
					final InputBindingPreference bp = new InputBindingPreference(getContext(), null);
					bp.setPreferenceDataStore(dataStore);
					final String name = info.getName();
					final String displayName = info.getDisplayName();
					bp.port = port;
					bp.bindingName = name;
					bp.displayName = displayName;
					bp.bindingMode = 1;
					bp.bindingType = 1;
					// For example, port 2 with a bind named X gives the key "Pad2/X", matching the
					// keys initDefaults copies.
					bp.setKey(FileHelper.format("Pad%d/%s", port, name));
					bp.refreshSummary();
					bindingsCategory.addPreference(bp);
					parent.bindingPreferences.add(bp);
				}

				macrosCategory.setVisible(true);
				// Four macro entries per pad, numbered 1-4 and keyed "PadN/MacroM"; they use
				// binding mode 3 and keep a back-reference to this fragment.
				for (int macroIndex = 0; macroIndex < 4; macroIndex++)
				{
					final InputBindingPreference bp = new InputBindingPreference(getContext(), null);
					bp.setPreferenceDataStore(dataStore);
					final int macroNumber = macroIndex + 1;
					bp.port = port;
					bp.macroIndex = macroNumber;
					bp.padFragment = this;
					bp.bindingName = FileHelper.format("Macro%d", macroNumber);
					bp.displayName = bp.getContext().getString(R.string.macro_binding_template, macroNumber);
					bp.bindingMode = 3;
					bp.bindingType = 1;
					bp.setKey(FileHelper.format("Pad%d/Macro%d", port, macroNumber));
					bp.refreshSummary();
					macrosCategory.addPreference(bp);
					parent.bindingPreferences.add(bp);
				}
			}

			// Capability 1 gets separate large and small motors; capability 2 gets a single motor;
			// any other value leaves the section hidden.
			if (vibrationCapabilities == 1)
			{
				vibrationCategory.setVisible(true);

				final InputBindingPreference largeBP = new InputBindingPreference(getContext(), null);
				largeBP.setPreferenceDataStore(dataStore);
				largeBP.setPadBinding(port, "LargeMotor", getString(R.string.binding_large_motor));
				vibrationCategory.addPreference(largeBP);
				parent.bindingPreferences.add(largeBP);

				final InputBindingPreference smallBP = new InputBindingPreference(getContext(), null);
				smallBP.setPreferenceDataStore(dataStore);
				smallBP.setPadBinding(port, "SmallMotor", getString(R.string.binding_small_motor));
				vibrationCategory.addPreference(smallBP);
				parent.bindingPreferences.add(smallBP);
			}
			else if (vibrationCapabilities == 2)
			{
				vibrationCategory.setVisible(true);

				final InputBindingPreference motorBP = new InputBindingPreference(getContext(), null);
				motorBP.setPreferenceDataStore(dataStore);
				motorBP.setPadBinding(port, "Motor", "Vibration Motor");
				vibrationCategory.addPreference(motorBP);
				parent.bindingPreferences.add(motorBP);
			}

			if (settings != null)
			{
				settingsCategory.setVisible(true);

				final String keyPrefix = FileHelper.format("Pad%d/", port);
				for (SettingInfo setting : settings)
				{
					// A setting whose createPreference returns null is skipped, so the category
					// can be visible but contain fewer entries than the setting list.
					Preference pref = setting.createPreference(getContext(), keyPrefix);
					if (pref != null)
						settingsCategory.addPreference(pref);
				}
			}
		}

		/**
		 * Removes each child from the parent's registry before removeAll, because after removeAll
		 * the categories are empty and the entries could no longer be found; the type list is
		 * kept.
		 */
		public final void clearPadPreferences()
		{
			automaticMappingPref.setVisible(false);
			clearPref.setVisible(false);

			for (int i = 0; i < bindingsCategory.getPreferenceCount(); i++)
				parent.bindingPreferences.remove(bindingsCategory.getPreference(i));
			bindingsCategory.removeAll();
			bindingsCategory.setVisible(false);

			for (int i = 0; i < vibrationCategory.getPreferenceCount(); i++)
				parent.bindingPreferences.remove(vibrationCategory.getPreference(i));
			vibrationCategory.removeAll();
			vibrationCategory.setVisible(false);

			for (int i = 0; i < macrosCategory.getPreferenceCount(); i++)
				parent.bindingPreferences.remove(macrosCategory.getPreference(i));
			macrosCategory.removeAll();
			macrosCategory.setVisible(false);

			for (int i = 0; i < settingsCategory.getPreferenceCount(); i++)
				parent.bindingPreferences.remove(settingsCategory.getPreference(i));
			settingsCategory.removeAll();
			settingsCategory.setVisible(false);
		}
	}

	/**
	 * USB-port page: a device type list, then a subtype list, a clear action, bindings and
	 * settings for the selected device and subtype.
	 */
	public static final class UsbDeviceFragment extends BasePreferenceFragment
	{
		/**
		 * Static, so the device name lists are fetched from the native library once and shared by
		 * every instance of this page.
		 */
		public static boolean usbNamesLoaded;
		public static String[] usbDeviceNames;
		public static String[] usbDeviceDisplayNames;

		public final int port;

		public String deviceType = null;
		public int subtypeIndex = 0;

		public PreferenceCategory bindingsCategory;
		public PreferenceCategory settingsCategory;
		public Preference clearBindingsPref;
		public ListPreference subtypePref;

		public UsbDeviceFragment(ControllerSettingsFragment parent, int port)
		{
			super(parent, 0);
			this.port = port;
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
		{
			if (parent.isPerGameSettings())
				getPreferenceManager().setPreferenceDataStore(parent.gameSettings);

			setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getContext()));
			final PreferenceScreen root = getPreferenceScreen();

			// The device type must be set before loadSubtypeIndex, because the subtype key
			// includes the type.
			deviceType = parent.isPerGameSettings() ? parent.gameSettings.getString(usbTypeKey(port), "None") : getPreferenceManager().getSharedPreferences().getString(usbTypeKey(port), "None");
			loadSubtypeIndex();

			if (!usbNamesLoaded)
			{
				usbNamesLoaded = true;
				usbDeviceNames = NativeLibrary.getUSBDeviceNames(false);
				usbDeviceDisplayNames = NativeLibrary.getUSBDeviceNames(true);
			}

			final ListPreference typePreference = new ListPreference(getContext(), null);
			typePreference.setEntries(usbDeviceDisplayNames);
			typePreference.setEntryValues(usbDeviceNames);
			typePreference.setDefaultValue("None");
			typePreference.setPreferenceDataStore(root.getPreferenceDataStore());
			typePreference.setKey(usbTypeKey(port));
			typePreference.setTitle(R.string.settings_usb_device);
			typePreference.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
			typePreference.setIconSpaceReserved(false);
			typePreference.setOnPreferenceChangeListener(new SettingChangeListener(this));
			// The fixed orders (type 0, subtype 1, clear 2, bindings 3, settings 4) keep the
			// layout stable however the items are added or removed.
			typePreference.setOrder(0);
			root.addPreference(typePreference);

			clearBindingsPref = new Preference(getContext());
			clearBindingsPref.setTitle(R.string.controller_settings_clear_controller_bindings);
			clearBindingsPref.setSummary(R.string.controller_settings_summary_clear_controller_bindings);
			clearBindingsPref.setIconSpaceReserved(false);
			clearBindingsPref.setOnPreferenceClickListener(new PreferenceClickHandler(this, 0));
			// The clear action and both categories are created here but added to the screen only
			// by addUsbPreferences, when there is content for them.
			clearBindingsPref.setOrder(2);

			bindingsCategory = new PreferenceCategory(getContext(), null);
			bindingsCategory.setTitle(R.string.controller_settings_category_bindings);
			bindingsCategory.setIconSpaceReserved(false);
			bindingsCategory.setOrder(3);

			settingsCategory = new PreferenceCategory(getContext(), null);
			settingsCategory.setTitle(R.string.controller_settings_category_settings);
			settingsCategory.setIconSpaceReserved(false);
			settingsCategory.setOrder(4);

			// false means a full build, including the subtype list.
			addUsbPreferences(false);
		}

		/**
		 * Adds the subtype list (unless only the subtype changed), then adds the clear action and
		 * bindings if the device has binds, and the settings if it has settings; the fixed orders
		 * place each item.
		 */
		@SuppressLint("DefaultLocale")
		public final void addUsbPreferences(boolean subtypeChange)
		{
			final PreferenceScreen root = getPreferenceScreen();
			final String[] subtypeNames = NativeLibrary.getUSBDeviceSubtypes(deviceType);
			final InputBindingInfo[] binds = NativeLibrary.getUSBDeviceBinds(deviceType, subtypeIndex, true);
			final SettingInfo[] settings = NativeLibrary.getUSBDeviceSettings(deviceType, subtypeIndex);
			final PreferenceDataStore dataStore = root.getPreferenceDataStore();

			if (!subtypeChange && subtypeNames != null)
			{
				// The list values are indices as strings: three subtypes give "0", "1", "2", which
				// loadSubtypeIndex and initDefaults parse back to ints.
				final String[] subtypeValues = new String[subtypeNames.length];
				for (int i = 0; i < subtypeNames.length; i++)
					subtypeValues[i] = String.valueOf(i);

				subtypePref = new ListPreference(getContext(), null);
				subtypePref.setEntries(subtypeNames);
				subtypePref.setEntryValues(subtypeValues);
				subtypePref.setDefaultValue("0");
				subtypePref.setPreferenceDataStore(dataStore);
				subtypePref.setKey(usbSubtypeKey(port, deviceType));
				subtypePref.setTitle(R.string.settings_usb_subtype);
				subtypePref.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
				subtypePref.setIconSpaceReserved(false);
				subtypePref.setOnPreferenceChangeListener(new SettingsClickListener(this, 1));
				subtypePref.setOrder(1);
				root.addPreference(subtypePref);
			}

			// Adding clearBindingsPref and the category to the root only here means a device with
			// no binds shows neither.
			if (binds != null)
			{
				root.addPreference(clearBindingsPref);
				root.addPreference(bindingsCategory);

				for (InputBindingInfo info : binds)
				{
					final InputBindingPreference bp = new InputBindingPreference(getContext(), null);
					bp.setPreferenceDataStore(dataStore);
					final String name = info.getName();
					final String displayName = info.getDisplayName();
					bp.port = port;
					bp.bindingName = name;
					bp.displayName = displayName;
					bp.bindingMode = 1;
					bp.bindingType = 1;
					// For example, port 2 with device type T and a bind X gives "USB2/T_X",
					// matching the prefix initDefaults uses.
					bp.setKey(FileHelper.format("USB%d/%s_%s", port, deviceType, name));
					bp.refreshSummary();
					bindingsCategory.addPreference(bp);
					parent.bindingPreferences.add(bp);
				}
			}

			if (settings != null)
			{
				root.addPreference(settingsCategory);

				final String keyPrefix = FileHelper.format("USB%d/%s_", port, deviceType);
				for (SettingInfo setting : settings)
				{
					final Preference pref = setting.createPreference(getContext(), keyPrefix);
					if (pref != null)
						settingsCategory.addPreference(pref);
				}
			}
		}

		/**
		 * Undoes addUsbPreferences; on a subtype-only change, the subtype list stays, so the
		 * user's current choice remains visible.
		 */
		public final void removeUsbPreferences(boolean subtypeChange)
		{
			final PreferenceScreen root = getPreferenceScreen();

			if (!subtypeChange && subtypePref != null)
			{
				getPreferenceScreen().removePreference(subtypePref);
				subtypePref = null;
			}

			// Registry entries are removed before removeAll empties the category, as in
			// PadFragment.clearPadPreferences.
			for (int i = 0; i < bindingsCategory.getPreferenceCount(); i++)
				parent.bindingPreferences.remove(bindingsCategory.getPreference(i));
			bindingsCategory.removeAll();
			root.removePreference(bindingsCategory);
			root.removePreference(clearBindingsPref);

			for (int i = 0; i < settingsCategory.getPreferenceCount(); i++)
				parent.bindingPreferences.remove(settingsCategory.getPreference(i));
			settingsCategory.removeAll();
			root.removePreference(settingsCategory);
		}

		/**
		 * Same as PadFragment.clearBindings, applied to this page's binding category.
		 */
		public static void clearBindings(SharedPreferences.Editor editor, PreferenceCategory bindingsCategory)
		{
			for (int i = 0; i < bindingsCategory.getPreferenceCount(); i++)
			{
				Preference preference = bindingsCategory.getPreference(i);
				if (preference instanceof InputBindingPreference)
					((InputBindingPreference)preference).removeFromEditor(editor);
			}
		}

		public static void clearBindings(FilePreferenceStore store, PreferenceCategory bindingsCategory)
		{
			for (int i = 0; i < bindingsCategory.getPreferenceCount(); i++)
			{
				Preference preference = bindingsCategory.getPreference(i);
				if (preference instanceof InputBindingPreference)
					((InputBindingPreference)preference).removeFromStore(store);
			}
		}

		/**
		 * Reads the stored subtype for the current device type from the active store; a
		 * non-numeric or negative value leaves the index at 0.
		 */
		public final void loadSubtypeIndex()
		{
			int index = 0;
			if (parent.isPerGameSettings())
			{
				try
				{
					index = Integer.parseUnsignedInt(parent.gameSettings.getString(usbSubtypeKey(port, deviceType), "0"));
				}
				catch (Exception e)
				{
					// invalid values fall back to the first subtype
				}
			}
			else
			{
				final SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
				try
				{
					index = Integer.parseUnsignedInt(sharedPreferences.getString(usbSubtypeKey(port, deviceType), "0"));
				}
				catch (Exception e)
				{
					// invalid values fall back to the first subtype
				}
			}
			// For example, a stored "1" selects the second subtype, while "x" or "-1" throws and
			// keeps 0.
			subtypeIndex = index;
		}
	}

	/**
	 * Hotkeys page: one binding preference per native hotkey, grouped under categories named by
	 * each hotkey's category string.
	 */
	public static final class HotkeyPreferenceFragment extends BasePreferenceFragment
	{
		/**
		 * Fetched when the fragment is constructed; a null list produces an empty screen.
		 */
		public final HotkeyInfo[] hotkeys = NativeLibrary.getHotkeyInfoList();

		public HotkeyPreferenceFragment(ControllerSettingsFragment parent)
		{
			super(parent, 0);
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
		{
			final PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getContext());
			// Here the store is set on the root screen rather than the manager, and each binding
			// takes it from root below.
			if (parent.isPerGameSettings())
				root.setPreferenceDataStore(parent.gameSettings);

			if (hotkeys != null)
			{
				final HashMap<String, PreferenceCategory> categories = new HashMap<>();
				for (HotkeyInfo hotkey : hotkeys)
				{
					// Categories are keyed by name, so hotkeys that share a category go under one
					// header, and headers appear in the order their first hotkey appears.
					PreferenceCategory category = categories.containsKey(hotkey.getCategory()) ? categories.get(hotkey.getCategory()) : null;
					if (category == null)
					{
						category = new PreferenceCategory(getContext(), null);
						category.setTitle(hotkey.getCategory());
						category.setIconSpaceReserved(false);
						categories.put(hotkey.getCategory(), category);
						root.addPreference(category);
					}

					InputBindingPreference bp = new InputBindingPreference(getContext(), null);
					bp.bindingName = hotkey.getName();
					bp.displayName = hotkey.getDisplayName();
					bp.bindingMode = 1;
					// Binding type 3 distinguishes hotkey bindings from the pad and USB bindings,
					// which use type 1.
					bp.bindingType = 3;
					bp.setPreferenceDataStore(root.getPreferenceDataStore());
					bp.setKey(hotkey.getBindingConfigKey());
					bp.refreshSummary();
					category.addPreference(bp);
					parent.bindingPreferences.add(bp);
				}
			}

			// The screen is installed only after it is fully populated.
			setPreferenceScreen(root);
		}
	}
}
