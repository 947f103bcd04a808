/*
 * Builds a game list from a temporary folder that holds one disc image and one executable, then
 * opens the game properties screen through its "path" extra and checks the tabbed settings pages.
 * setUp writes the folder into the default shared preferences under GameList/Paths, initialises
 * the native library and refreshes the list before any test looks an entry up by title. Pages are
 * fetched by switching the pager and then finding the child fragment tagged "f" plus its position.
 * Per-game values are read back through a FilePreferenceStore on the game's settings path, which
 * is derived from the CRC, while the global preferences are checked to stay as they were.
 */
package xyz.calvevia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceGroup;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import app.listeners.FilePreferenceStore;

/** The game properties screen, started with the intent a game's entry menu on the main screen gives. */
@RunWith(RobolectricTestRunner.class)
public class GamePropertiesActivityTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private SharedPreferences global;

    @Before
    public void setUp() throws Exception {
        File games = temp.newFolder("games");
        // The boot line gives the scan a serial to read; the summary test expects it as SLUS-20946
        // with region NTSC-U.
        MainActivityTest.writeIso(new File(games, "Alpha.iso"), "cdrom0:\\SLUS_209.46;1");
        // Fifty zero bytes with an .elf name are enough for the scan to list Delta; the disc path
        // test treats it as an executable.
        Files.write(new File(games, "Delta.elf").toPath(), new byte[50]);
        global = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() writes synchronously, so the folder is stored before the refresh below reads
        // it.
        global.edit().putStringSet("GameList/Paths", Collections.singleton(games.getPath())).commit();
        NativeLibrary.initializeOnce(RuntimeEnvironment.getApplication(), false);
        // The throwaway activity only hosts the progress callback that the refresh needs.
        NativeLibrary.refreshGameList(false, false, new AndroidProgressCallback(Robolectric.buildActivity(Activity.class).setup().get()));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Linear search by exact title; an unknown title fails the test with an AssertionError that
     * names it.
     */
    private GameListEntry entry(String title) {
        for (GameListEntry entry : NativeLibrary.getGameListEntries())
            if (entry.getTitle().equals(title))
                return entry;
        throw new AssertionError(title);
    }

    /** Starts the screen with the intent the entry menu's Properties gives. */
    private GamePropertiesActivity open(String title) {
        // The screen is keyed by the entry's file path, as the menu passes it, not by its title.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GamePropertiesActivity.class).putExtra("path", entry(title).getPath());
        GamePropertiesActivity activity = Robolectric.buildActivity(GamePropertiesActivity.class, intent).setup().get();
        // Idling lets the pager and its fragments finish their posted work before the test reads
        // them.
        idle();
        return activity;
    }

    private static GameSettingsFragment settings(GamePropertiesActivity activity) {
        return (GameSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    private static PreferenceFragmentCompat page(GamePropertiesActivity activity, int position) {
        GameSettingsFragment settings = settings(activity);
        // Switching without smooth scroll followed by an idle makes the pager create that page's
        // fragment at once.
        settings.viewPager.setCurrentItem(position, false);
        idle();
        // A fragment held by the pager is tagged "f" plus its position, so position 3 is found
        // under "f3".
        return (PreferenceFragmentCompat) settings.getChildFragmentManager().findFragmentByTag("f" + position);
    }

    private static CharSequence summary(PreferenceFragmentCompat page, String key) {
        return page.findPreference(key).getSummary();
    }

    /**
     * Depth-first search in preference order that descends into categories and returns null when
     * the group holds no list.
     */
    private static ListPreference firstList(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference pref = group.getPreference(i);
            // found is non-null only when pref is a group with a list somewhere inside it; that
            // nested list wins over the group itself.
            ListPreference found = pref instanceof PreferenceGroup ? firstList((PreferenceGroup) pref) : null;
            if (pref instanceof ListPreference || found != null)
                return found != null ? found : (ListPreference) pref;
        }
        return null;
    }

    /** Clicks a list setting and picks item which of its dialog (0 is "use global setting"). */
    private static AlertDialog choose(ListPreference pref, int which) {
        pref.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Clicking the adapter's view for position which selects that item as a tap would. Item 0
        // is the global choice, so item which maps to entry value which - 1.
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
        idle();
        return dialog;
    }

    private static FilePreferenceStore gameFile(GameListEntry entry) {
        // Each call builds a new store over the CRC-derived path, so it reads what is on disk at
        // that moment.
        return new FilePreferenceStore(NativeLibrary.getGameSettingsPath(entry.getCRC()));
    }

    @Test
    public void opensWithTitleAndSummary() {
        GameListEntry alpha = entry("Alpha");
        GamePropertiesActivity activity = open("Alpha");
        assertFalse(activity.isFinishing());
        assertEquals("Alpha", activity.getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Tab 0 is the summary and tabs 1 to 8 are the settings pages that the loops below walk.
        assertEquals(9, tabs.getTabCount());
        assertEquals("Game Fixes", tabs.getTabAt(7).getText().toString());
        PreferenceFragmentCompat summary = page(activity, 0);
        assertEquals("Alpha", summary(summary, "__GAME_PROPERTIES_TITLE__"));
        assertEquals("SLUS-20946", summary(summary, "__GAME_PROPERTIES_SERIAL__"));
        // The CRC is shown as eight uppercase hex digits; for example 0x1A2B3C becomes "001A2B3C".
        assertEquals(String.format("%08X", alpha.getCRC()), summary(summary, "__GAME_PROPERTIES_CRC__"));
        assertEquals("NTSC-U", summary(summary, "__GAME_PROPERTIES_REGION__"));
        assertEquals("None", summary(summary, "__GAME_PROPERTIES_TIME_PLAYED__"));
        assertEquals("Never", summary(summary, "__GAME_PROPERTIES_LAST_PLAYED__"));
        // A disc has no disc path to choose.
        assertNull(summary.findPreference("__GAME_PROPERTIES_DISC_PATH__"));

        // Whole hours show as hours, less than an hour as minutes.
        alpha.playedTime = 7500;
        // The summary is read when the page is built, so the screen is opened again after each
        // change.
        assertEquals("2 hours", summary(page(open("Alpha"), 0), "__GAME_PROPERTIES_TIME_PLAYED__"));
        alpha.playedTime = 1500;
        assertEquals("25 minutes", summary(page(open("Alpha"), 0), "__GAME_PROPERTIES_TIME_PLAYED__"));
    }

    @Test
    public void executableChoosesItsDiscPath() {
        GameListEntry delta = entry("Delta");
        PreferenceFragmentCompat summary = page(open("Delta"), 0);
        assertEquals("Not set", summary(summary, "__GAME_PROPERTIES_DISC_PATH__"));
        Uri disc = Uri.fromFile(new File(temp.getRoot(), "disc.iso"));
        // This plays the picker returning the chosen disc under request code 1; the Uri string
        // becomes both the summary and EmuCore/DiscPath in the game file.
        summary.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(disc));
        assertEquals(disc.toString(), summary(summary, "__GAME_PROPERTIES_DISC_PATH__"));
        assertEquals(disc.toString(), gameFile(delta).getString("EmuCore/DiscPath", null));
        // Clearing removes the key from the game file rather than storing an empty value, and the
        // summary falls back to "Not set".
        summary.findPreference("__GAME_PROPERTIES_CLEAR_DISC_PATH__").performClick();
        assertEquals("Not set", summary(summary, "__GAME_PROPERTIES_DISC_PATH__"));
        assertFalse(gameFile(delta).contains("EmuCore/DiscPath"));
    }

    @Test
    public void settingOnEachTabLandsInTheGameFileOnly() {
        GameListEntry alpha = entry("Alpha");
        // The copy freezes the global values so the final comparison shows that none of the eight
        // choices leaked into them.
        Map<String, Object> globalBefore = new LinkedHashMap<>(global.getAll());
        GamePropertiesActivity activity = open("Alpha");
        Map<String, String> chosen = new LinkedHashMap<>();
        for (int position = 1; position <= 8; position++) {
            ListPreference pref = firstList(page(activity, position).getPreferenceScreen());
            // Dialog items are the global choice plus every entry value, so picking item length
            // selects the last value. With 3 values the dialog has 4 items, and item 3 gives
            // entryValues[2].
            int last = pref.getEntryValues().length;
            choose(pref, last);
            chosen.put(pref.getKey(), pref.getEntryValues()[last - 1].toString());
        }
        // Eight keys prove that each page's first list has its own key; a shared key would
        // collapse the map.
        assertEquals(8, chosen.size());
        FilePreferenceStore file = gameFile(alpha);
        for (Map.Entry<String, String> setting : chosen.entrySet())
            assertEquals(setting.getKey(), setting.getValue(), file.getString(setting.getKey(), null));
        assertEquals(globalBefore, global.getAll());

        // Reopened, every tab shows the game's values; the first item goes back to the global one.
        activity = open("Alpha");
        for (int position = 1; position <= 8; position++) {
            ListPreference pref = firstList(page(activity, position).getPreferenceScreen());
            assertEquals(chosen.get(pref.getKey()), pref.getValue());
        }
        ListPreference renderer = page(activity, 3).findPreference("EmuCore/GS/Renderer");
        AlertDialog dialog = choose(renderer, 0);
        // Picking the global item closes the dialog, leaves the list with no value and removes the
        // key from the game file.
        assertFalse(dialog.isShowing());
        assertNull(renderer.getValue());
        assertFalse(gameFile(alpha).contains("EmuCore/GS/Renderer"));
    }

    @Test
    public void clearAndResetRewriteTheGameFile() {
        GameListEntry alpha = entry("Alpha");
        GamePropertiesActivity activity = open("Alpha");
        PreferenceFragmentCompat general = page(activity, 1);
        PreferenceFragmentCompat system = page(activity, 2);

        // The unsafe reset writes its values into the game file, among them vuThread "true" and an
        // output volume of "100".
        general.findPreference("__RESET_GAME_SETTINGS_UNSAFE__").performClick();
        assertEquals("true", gameFile(alpha).getString("EmuCore/Speedhacks/vuThread", null));
        assertEquals("100", gameFile(alpha).getString("SPU2/Output/OutputVolume", null));
        // The system page was created before the click, yet its list shows the new value and its
        // entry label without being reopened.
        ListPreference vuThread = system.findPreference("EmuCore/Speedhacks/vuThread");
        assertEquals("true", vuThread.getValue());
        assertEquals("Enabled", vuThread.getSummary());

        // The safe reset writes fastCDVD and vuThread as "false" over the same file.
        general.findPreference("__RESET_GAME_SETTINGS__").performClick();
        assertEquals("false", gameFile(alpha).getString("EmuCore/Speedhacks/fastCDVD", null));
        assertEquals("false", ((ListPreference) system.findPreference("EmuCore/Speedhacks/vuThread")).getValue());

        general = page(activity, 1);
        general.findPreference("__CLEAR_GAME_SETTINGS__").performClick();
        // Clearing deletes the whole settings file, and the system page then shows no value for
        // vuThread.
        assertFalse(new File(NativeLibrary.getGameSettingsPath(alpha.getCRC())).exists());
        assertNull(((ListPreference) page(activity, 2).findPreference("EmuCore/Speedhacks/vuThread")).getValue());
    }

    @Test
    public void copiesGlobalSettingsAndHotkeys() {
        GameListEntry alpha = entry("Alpha");
        HotkeyInfo hotkey = NativeLibrary.getHotkeyInfoList()[0];
        // The global values have different types: a renderer string, a boolean and a volume
        // string, plus a binding for the first hotkey from the native list.
        global.edit().putString("EmuCore/GS/Renderer", "13").putBoolean("EmuCore/Speedhacks/fastCDVD", true)
            .putString("SPU2/Output/OutputVolume", "25").putString(hotkey.getBindingConfigKey(), "Keyboard/F1").commit();
        GamePropertiesActivity activity = open("Alpha");
        PreferenceFragmentCompat general = page(activity, 1);
        general.findPreference("__COPY_GAME_SETTINGS__").performClick();
        FilePreferenceStore file = gameFile(alpha);
        assertEquals("13", file.getString("EmuCore/GS/Renderer", null));
        // The boolean true is stored in the game file as the string "true".
        assertEquals("true", file.getString("EmuCore/Speedhacks/fastCDVD", null));
        // Audio is no page that the copy takes.
        assertFalse(file.contains("SPU2/Output/OutputVolume"));
        // The graphics page picks up the copied renderer.
        assertEquals("13", ((ListPreference) page(activity, 3).findPreference("EmuCore/GS/Renderer")).getValue());

        // Hotkey bindings are copied by their own entry, under the key that the HotkeyInfo gives.
        page(activity, 1).findPreference("__COPY_HOTKEY_BINDINGS__").performClick();
        assertEquals("Keyboard/F1", gameFile(alpha).getString(hotkey.getBindingConfigKey(), null));
    }

    @Test
    public void copyTakesOneValueOfAnyType() {
        GameSettingsFragment settings = settings(open("Alpha"));
        global.edit().putInt("A/Int", 3).putFloat("A/Float", 1.5f)
            .putStringSet("A/One", Collections.singleton("x"))
            .putStringSet("A/Two", new HashSet<>(java.util.Arrays.asList("x", "y"))).commit();
        // Int and float values are written as strings, and a set with one element copies that
        // element. A two-element set or a missing key returns false and writes nothing.
        assertTrue(settings.copyPreference(global, "A/Int"));
        assertTrue(settings.copyPreference(global, "A/Float"));
        assertTrue(settings.copyPreference(global, "A/One"));
        assertFalse(settings.copyPreference(global, "A/Two"));
        assertFalse(settings.copyPreference(global, "A/Missing"));
        assertEquals("3", settings.gameSettings.getString("A/Int", null));
        assertEquals("1.5", settings.gameSettings.getString("A/Float", null));
        assertEquals("x", settings.gameSettings.getString("A/One", null));
        assertFalse(settings.gameSettings.contains("A/Two"));
    }

    @Test
    public void closesForAPathWithoutEntry() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GamePropertiesActivity.class).putExtra("path", new File(temp.getRoot(), "none.iso").getPath());
        // create() alone is enough, because the activity finishes in onCreate when the path has no
        // game list entry or no "path" extra is given.
        assertTrue(Robolectric.buildActivity(GamePropertiesActivity.class, intent).create().get().isFinishing());
        Intent noPath = new Intent(RuntimeEnvironment.getApplication(), GamePropertiesActivity.class);
        assertTrue(Robolectric.buildActivity(GamePropertiesActivity.class, noPath).create().get().isFinishing());
    }

    @Test
    public void propertiesOfAGameWithAnUnreadableSettingsFileOpenAndSaySo() throws Exception {
        // The section header lacks its closing bracket, so parsing the game settings file fails.
        Files.write(new File(NativeLibrary.getGameSettingsPath(entry("Alpha").getCRC())).toPath(), "[Pad1\n".getBytes());
        GamePropertiesActivity activity = open("Alpha");
        assertFalse(activity.isFinishing());
        // The screen still opens and reports the parse failure in a toast instead of finishing.
        assertEquals("Failed to parse the game settings file.", ShadowToast.getTextOfLatestToast());
    }
}
