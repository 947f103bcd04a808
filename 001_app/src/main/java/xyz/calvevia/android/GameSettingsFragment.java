/*
 * Edits one game's settings, which are stored in a file-backed preference store whose path the
 * native library derives from the game's CRC. The fragment hosts a ViewPager2 with nine tabs: a
 * read-only summary page, followed by settings pages that all read and write that same store
 * through the preference data store. Each settings page adds itself to preferenceFragments once
 * its preferences are built and removes itself when its view is destroyed. This lets
 * reloadPreferences rebuild the live pages after the store is reloaded, as resetToDefaults does.
 * copyPreference and copyPreferencesFromXml copy values from a SharedPreferences into the store
 * for the keys named in a preference XML resource. List preferences open a custom dialog that has
 * an extra "use global setting" choice at the top.
 */
package xyz.calvevia.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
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
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.Set;

import app.listeners.ClearGameSettingsListener;
import app.listeners.FilePreferenceStore;
import app.listeners.GenericDialogClickListener;
import app.listeners.ListenerDispatcher;
import app.listeners.MultiActionClickListener;
import app.listeners.PreferenceClickHandler;
import app.listeners.PreferenceClickListener;
import app.listeners.SettingChangeListener;
import app.listeners.SettingsClickListener;
import app.listeners.SettingsPreferenceClickListener;
import app.listeners.TabConfigPrefListener;
import app.listeners.TabTitleBinder;

import org.xmlpull.v1.XmlPullParser;

public final class GameSettingsFragment extends Fragment {
  public final GameListEntry gameEntry;
  public final FilePreferenceStore gameSettings;
  /**
   * Holds only settings pages whose preferences have been built and whose views are still alive;
   * the summary page is never added.
   */
  public final ArrayList<BaseSettingsFragment> preferenceFragments = new ArrayList<>();

  public ViewPager2 viewPager;
  public SettingsPagerAdapter pagerAdapter;

  public GameSettingsFragment(GameListEntry entry) {
    this.gameEntry = entry;

    // The settings file is chosen by the game's CRC, so every page built for this entry writes to
    // the same file.
    String gameSettingsPath = NativeLibrary.getGameSettingsPath(entry.getCRC());
    this.gameSettings = new FilePreferenceStore(gameSettingsPath);
  }

  /**
   * If the native call fails, the store and the pages are left as they were. On success, the store
   * is reloaded from its file before the pages are rebuilt; without that order, the pages would
   * show the old values.
   */
  public static void resetToDefaults(GameSettingsFragment fragment, boolean unsafe) {
    if (!NativeLibrary.setDefaultSettingsForGame(fragment.gameSettings.path, unsafe)) {
      Toast.makeText(fragment.getContext(), "Failed to save default settings.", Toast.LENGTH_LONG).show();
    } else {
      fragment.gameSettings.load();
      fragment.reloadPreferences();
      Toast.makeText(fragment.getContext(),
        unsafe ? R.string.reset_settings_unsafe_loaded : R.string.reset_settings_safe_loaded, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Returns true only when a value was found and written. Every value is stored as a string: an
   * int 3 becomes "3", and a boolean true becomes "true". A missing key, or a string set that does
   * not hold exactly one value, returns false.
   */
  public boolean copyPreference(SharedPreferences preferences, String key) {
    if (preferences.contains(key)) {
      // The stored type is unknown, so each getter is tried in turn.
      String value = null;
      try {
        value = preferences.getString(key, null);
      } catch (ClassCastException notString) {
        try {
          value = String.valueOf(preferences.getInt(key, 0));
        } catch (ClassCastException notInt) {
          try {
            value = String.valueOf(preferences.getFloat(key, 0.0F));
          } catch (ClassCastException notFloat) {
            try {
              value = preferences.getBoolean(key, false) ? "true" : "false";
            } catch (ClassCastException notBoolean) {
              try {
                Set<String> stringSet = preferences.getStringSet(key, null);
                if (stringSet != null) {
                  // Only a one-element set can be turned into a single string; a set of 0 or 2
                  // values is logged and nothing is copied.
                  if (stringSet.size() == 1)
                    value = stringSet.iterator().next();
                  else
                    Log.e("GameProperties", FileHelper.format("%s has %d values, cannot copy", key, stringSet.size()));
                }
              } catch (ClassCastException notStringSet) {
              }
            }
          }
        }
      }

      // value is still null here when a string set was absent or had a size other than one, or
      // when no getter matched the stored type.
      if (value != null) {
        gameSettings.putString(key, value);
        return true;
      }
    }

    return false;
  }

  /**
   * Walks every element under the root element of a preference XML resource and copies the value
   * of each element's "key" attribute. A resource with no start tag returns without copying
   * anything. Any exception is printed and ends the walk, but keys copied before it stay written.
   * The parser is closed in every case.
   */
  public void copyPreferencesFromXml(SharedPreferences preferences, int xmlResId) {
    XmlResourceParser parser = getContext().getResources().getXml(xmlResId);
    try {
      int type;
      do {
        type = parser.next();
      } while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT);
      if (type != XmlPullParser.START_TAG)
        return;

      // Nested elements have a greater depth, so their end tags do not stop the loop; only the
      // root's own end tag, or the end of the document, does.
      final int rootDepth = parser.getDepth();
      while (true) {
        type = parser.next();
        if ((type == XmlPullParser.END_TAG && parser.getDepth() <= rootDepth) || type == XmlPullParser.END_DOCUMENT)
          return;
        if (type != XmlPullParser.START_TAG)
          continue;

        AttributeSet attributes = Xml.asAttributeSet(parser);
        int index = 0;
        // Scans the attributes for the one named "key"; elements without such an attribute are
        // passed over.
        while (index < attributes.getAttributeCount()) {
          if (!attributes.getAttributeName(index).equals("key")) {
            index++;
            continue;
          }

          // Keys starting with "__" are not copied.
          if (!attributes.getAttributeValue(index).startsWith("__"))
            copyPreference(preferences, attributes.getAttributeValue(index));
          // Only the first "key" attribute of an element is used.
          break;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      parser.close();
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // A parse failure is only reported; the tabs still open on whatever the store holds.
    if (this.gameSettings.hasError)
      Toast.makeText(getContext(), R.string.game_properties_failed_to_parse_ini, Toast.LENGTH_LONG).show();

    pagerAdapter = new SettingsPagerAdapter(this);

    viewPager = view.findViewById(R.id.view_pager);
    viewPager.setAdapter(pagerAdapter);

    TabLayout tabs = view.findViewById(R.id.tab_layout);
    new TabLayoutMediator(tabs, this.viewPager, TabTitleBinder.INSTANCE).attach();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_controller_settings, container, false);
  }

  public final static class SettingsPagerAdapter extends FragmentStateAdapter {
    public final GameSettingsFragment parent;

    public SettingsPagerAdapter(GameSettingsFragment gameSettingsFragment) {
      super(gameSettingsFragment);
      this.parent = gameSettingsFragment;
    }

    @Override
    public int getItemCount() {
      // This count must match the number of cases in createFragment.
      return 9;
    }

    @Override
    public Fragment createFragment(int position) {
      Fragment fragment = null;

      // Position 0 is the summary page. Positions 1 to 8 are settings pages backed by
      // gameSettings, and most of them differ only in their XML resource.
      switch (position) {
        case 0:
          fragment = new SummaryFragment(this.parent);
          break;
        case 1:
          fragment = new GeneralSettingsFragment(this.parent);
          break;
        case 2:
          fragment = new XmlSettingsFragment(this.parent, R.xml.system_game_settings_preferences);
          break;
        case 3:
          fragment = new XmlSettingsFragment(this.parent, R.xml.graphics_game_settings_preferences);
          break;
        case 4:
          fragment = new XmlSettingsFragment(this.parent, R.xml.audio_game_settings_preferences);
          break;
        case 5:
          fragment = new MemoryCardSettingsFragment(this.parent);
          break;
        case 6:
          fragment = new XmlSettingsFragment(this.parent, R.xml.achievements_game_settings_preferences);
          break;
        case 7:
          fragment = new XmlSettingsFragment(this.parent, R.xml.game_fix_preferences);
          break;
        case 8:
          fragment = new XmlSettingsFragment(this.parent, R.xml.advanced_game_settings_preferences);
          break;
      }

      return fragment;
    }
  }

  /**
   * For each tracked page, this repeats the setup that onCreatePreferences performs: it clears the
   * screen, reattaches the store and dialog listener, and repopulates. It leaves out the add to
   * preferenceFragments, so no page is listed twice. The summary page is not tracked and is not
   * refreshed here.
   */
  public void reloadPreferences() {
    for (BaseSettingsFragment fragment : preferenceFragments) {
      // Only fragments whose preferences have been created are tracked here;
      // they are removed again when their view is destroyed.
      fragment.getPreferenceScreen().removeAll();
      fragment.getPreferenceManager().setPreferenceDataStore(fragment.parent.gameSettings);
      fragment.getPreferenceManager().setOnDisplayPreferenceDialogListener(fragment);
      fragment.populatePreferences();
    }
  }

  public static final class SummaryFragment extends PreferenceFragmentCompat {
    public final GameSettingsFragment parent;

    public SummaryFragment(GameSettingsFragment parent) {
      this.parent = parent;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
      setPreferencesFromResource(R.xml.game_summary_preferences, null);

      final GameListEntry entry = parent.gameEntry;
      // With no entry, only the static XML content is shown.
      if (entry == null)
        return;

      setInfoPreference("__GAME_PROPERTIES_TITLE__", entry.getTitle());
      setInfoPreference("__GAME_PROPERTIES_SERIAL__", entry.getSerial());
      setInfoPreference("__GAME_PROPERTIES_CRC__", FileHelper.format("%08X", entry.getCRC()));
      setInfoPreference("__GAME_PROPERTIES_TYPE__", entry.getType().toString());
      setInfoPreference("__GAME_PROPERTIES_REGION__", entry.getRegion().label);
      setInfoPreference("__GAME_PROPERTIES_COMPATIBILITY_RATING__", entry.getCompatibilityRating().toString());
      setInfoPreference("__GAME_PROPERTIES_PATH__", entry.getPath());

      // The session time is added only while an emulation thread exists. The hour and minute
      // values are whole divisions of seconds: for example, 5400 gives 1 hour and uses the hours
      // format, while 3000 gives 0 hours and uses the minutes format with 50. A total of 0 shows
      // the "none" string.
      long playedTime = entry.getPlayedTime() + (NativeLibrary.hasEmulationThread() ? NativeLibrary.getCurrentSessionTime() : 0L);
      long playedHours = playedTime / 3600L;
      long playedMins = playedTime / 60L;
      setInfoPreference("__GAME_PROPERTIES_TIME_PLAYED__", playedTime == 0L ? getContext().getString(R.string.game_properties_time_played_none) : (playedHours > 0L ? getContext().getString(R.string.game_properties_time_played_hours_format, playedHours) : getContext().getString(R.string.game_properties_time_played_minutes_format, playedMins)));

      Preference lastPlayed = getPreferenceScreen().findPreference("__GAME_PROPERTIES_LAST_PLAYED__");
      if (lastPlayed != null) {
        // While emulation runs, the last-played row is removed rather than filled in.
        if (NativeLibrary.hasEmulationThread())
          lastPlayed.getParent().removePreference(lastPlayed);
        else
          PreferenceHelpers.fillInformationPreferenceAndMakeCopyable(lastPlayed, entry.getLastPlayed() != 0L ? entry.getLastPlayedString() : getContext().getString(R.string.game_properties_last_played_never));
      }

      Preference discPath = getPreferenceScreen().findPreference("__GAME_PROPERTIES_DISC_PATH__");
      Preference clearDiscPath = getPreferenceScreen().findPreference("__GAME_PROPERTIES_CLEAR_DISC_PATH__");
      if (discPath != null && clearDiscPath != null) {
        // The disc path rows are kept only for Executable entries; for any other type, both rows
        // are removed.
        if (entry.getType() != GameListEntry.EntryType.Executable) {
          getPreferenceScreen().removePreference(discPath);
          getPreferenceScreen().removePreference(clearDiscPath);
        } else {
          updateDiscPathPreference();

          discPath.setOnPreferenceClickListener(new SettingsClickListener(this, 3));
          clearDiscPath.setOnPreferenceClickListener(new TabConfigPrefListener(this));
        }
      }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);

      getListView().setScrollbarFadingEnabled(false);
    }

    public void setInfoPreference(String key, String value) {
      Preference pref = getPreferenceScreen().findPreference(key);
      if (pref != null)
        PreferenceHelpers.fillInformationPreferenceAndMakeCopyable(pref, value);
    }

    public void updateDiscPathPreference() {
      Preference discPath = getPreferenceScreen().findPreference("__GAME_PROPERTIES_DISC_PATH__");
      // A null value means no disc path has been set for this game.
      final String discPathValue = parent.gameSettings.getString("EmuCore/DiscPath", null);
      if (discPathValue == null)
        discPath.setSummary(R.string.game_properties_disc_path_not_set);
      else
        discPath.setSummary(discPathValue);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Only request code 1 is handled here; any other code goes to the superclass.
      if (requestCode != 1) {
        super.onActivityResult(requestCode, resultCode, data);
        return;
      }

      // A cancelled pick, or a result without a URI, leaves the stored path unchanged. A failure
      // to persist the read permission is reported, but the URI is still saved afterwards.
      if (resultCode == Activity.RESULT_OK && data.getData() != null) {
        try {
          getContext().getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
          Toast.makeText(getContext(), "Failed to take persistable permission.", Toast.LENGTH_LONG).show();
          e.printStackTrace();
        }

        parent.gameSettings.putString("EmuCore/DiscPath", data.getData().toString());
        updateDiscPathPreference();
      }
    }
  }

  /**
   * A settings page whose content comes entirely from one XML resource.
   */
  public static class XmlSettingsFragment extends BaseSettingsFragment {
    public final int xmlResId;

    public XmlSettingsFragment(GameSettingsFragment parent, int xmlResId) {
      super(parent);
      this.xmlResId = xmlResId;
    }

    @Override
    public void populatePreferences() {
      setPreferencesFromResource(xmlResId, null);
    }
  }

  public static final class GeneralSettingsFragment extends XmlSettingsFragment {
    public GeneralSettingsFragment(GameSettingsFragment parent) {
      super(parent, R.xml.general_game_settings_preferences);
    }

    @Override
    public void populatePreferences() {
      super.populatePreferences();

      // Handlers are attached after the XML is inflated, because only then do the keyed
      // preferences exist. setClickHandler skips any key that the XML lacks.
      setClickHandler("__CLEAR_GAME_SETTINGS__", new ClearGameSettingsListener(this, 1));
      setClickHandler("__COPY_GAME_SETTINGS__", new SettingsPreferenceClickListener(this, 1));
      setClickHandler("__RESET_GAME_SETTINGS__", new PreferenceClickListener(this, 1));
      setClickHandler("__RESET_GAME_SETTINGS_UNSAFE__", new SettingChangeListener(this));
      setClickHandler("__COPY_HOTKEY_BINDINGS__", new PreferenceClickHandler(this, 1));

      Preference inputProfile = getPreferenceScreen().findPreference("Pad/InputProfileName");
      if (inputProfile != null) {
        String setting = parent.gameSettings.getString("Pad/InputProfileName", null);
        // A missing or empty profile name shows the "use global setting" text instead.
        inputProfile.setSummary(TextUtils.isEmpty(setting) ? getString(R.string.game_properties_use_global_setting) : setting);
        inputProfile.setOnPreferenceClickListener(new ListenerDispatcher(this, 2));
      }
    }

    public void setClickHandler(String key, Preference.OnPreferenceClickListener handler) {
      Preference pref = getPreferenceScreen().findPreference(key);
      if (pref != null)
        pref.setOnPreferenceClickListener(handler);
    }
  }

  public static final class MemoryCardSettingsFragment extends BaseSettingsFragment {
    public MemoryCardSettingsFragment(GameSettingsFragment parent) {
      super(parent);
    }

    @Override
    public void populatePreferences() {
      // This page is built in code, not from XML. It creates a fresh screen, then one category for
      // each of slots 1 and 2, with keys such as "MemoryCards/Slot1_Enable".
      setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getContext()));

      for (int i = 1; i <= 2; i++) {
        PreferenceCategory category = new PreferenceCategory(getContext(), null);
        category.setTitle(getContext().getString(R.string.memory_card_category_title, i));
        category.setIconSpaceReserved(false);
        getPreferenceScreen().addPreference(category);

        ListPreference enabled = new ListPreference(getContext(), null);
        enabled.setKey(FileHelper.format("MemoryCards/Slot%d_Enable", i));
        enabled.setTitle(R.string.memory_card_enabled);
        enabled.setEntries(R.array.settings_boolean_entries);
        enabled.setEntryValues(R.array.settings_boolean_values);
        enabled.setIconSpaceReserved(false);
        enabled.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
        category.addPreference(enabled);

        MemoryCardNamePreference cardName = new MemoryCardNamePreference(getContext());
        cardName.setTitle(R.string.memory_card_name);
        cardName.setSlot(i);
        cardName.useGlobalSetting = true;
        category.addPreference(cardName);
      }
    }
  }

  /**
   * The base class for all settings pages, which ties them to the parent's store and to the reload
   * list.
   */
  public static abstract class BaseSettingsFragment extends PreferenceFragmentCompat {
    public final GameSettingsFragment parent;

    public BaseSettingsFragment(GameSettingsFragment parent) {
      this.parent = parent;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
      // The data store is set before populating, so the inflated preferences read and write
      // gameSettings instead of the default SharedPreferences.
      getPreferenceManager().setPreferenceDataStore(parent.gameSettings);
      getPreferenceManager().setOnDisplayPreferenceDialogListener(this);
      populatePreferences();

      // The page is listed only after its preferences exist, so reloadPreferences never clears a
      // page that has no screen yet.
      parent.preferenceFragments.add(this);
    }

    public abstract void populatePreferences();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);

      getListView().setScrollbarFadingEnabled(false);
    }

    @Override
    public void onDestroyView() {
      super.onDestroyView();

      // Removing the page here keeps reloadPreferences away from pages whose views are gone.
      parent.preferenceFragments.remove(this);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
      if (!(preference instanceof ListPreference)) {
        super.onDisplayPreferenceDialog(preference);
        return;
      }

      ListPreference listPreference = (ListPreference) preference;
      // Index 0 is the extra "use global setting" entry.
      final int value = listPreference.findIndexOfValue(listPreference.getValue()) + 1;

      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
      dialogBuilder.setTitle(listPreference.getTitle());

      CharSequence[] oldEntries = listPreference.getEntries();
      CharSequence[] newEntries = new CharSequence[oldEntries.length + 1];
      newEntries[0] = getString(R.string.game_properties_use_global_setting);
      System.arraycopy(oldEntries, 0, newEntries, 1, oldEntries.length);

      dialogBuilder.setSingleChoiceItems(newEntries, value, new GenericDialogClickListener(listPreference, 1));
      dialogBuilder.setNegativeButton(R.string.dialog_cancel, MultiActionClickListener.FIRST_INSTANCE);
      dialogBuilder.create().show();
    }
  }
}
