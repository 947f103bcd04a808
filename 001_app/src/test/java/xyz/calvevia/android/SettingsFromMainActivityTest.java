package xyz.calvevia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static xyz.calvevia.android.SettingsActivityTest.idle;
import static xyz.calvevia.android.SettingsActivityTest.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.listeners.GameDirectoriesFragment;

/** The settings jobs that start on the main screen: its drawer, its first start and its results. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFromMainActivityTest {
    File games;

    @Before
    public void setUp() throws Exception {
        NativeLibrary.context = null;
        NativeLibrary.initializeOnce(RuntimeEnvironment.getApplication(), false);
        games = new File(NativeLibrary.getDataDirectory(), "games");
        games.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(games, "Game One.iso"))) {
            out.write(new byte[4096]);
        }
    }

    static ActivityController<MainActivity> startMain(boolean wizardDone) {
        prefs().edit().putBoolean("UI/HasRunWizard", wizardDone).putInt("Main/UpdateNotesVersion", 4).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main;
    }

    static void drawer(MainActivity main, int item) {
        MainActivity.handleOptionsItem(main, ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        idle();
    }

    /** Opens settings from the drawer on the given tab. */
    static <T extends Fragment> T openSettingsTab(MainActivity main, int tab) {
        drawer(main, R.id.action_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        return SettingsActivityTest.tab(settings, tab);
    }

    static void returnToMain(MainActivity main) {
        shadowOf(main).receiveResult(new Intent(main, SettingsActivity.class), Activity.RESULT_OK, null);
        idle();
    }

    /** Waits for the background scan to post its entries. */
    static int listedGames(MainActivity main, int expected) throws InterruptedException {
        for (int i = 0; i < 100 && main.gameList.entries.length != expected; i++) {
            Thread.sleep(20);
            idle();
        }
        return main.gameList.entries.length;
    }

    @Test
    public void languageChangedInSettingsRecreatesTheMainScreen() {
        ActivityController<MainActivity> controller = startMain(true);
        MainActivity main = controller.get();
        PreferenceFragmentCompat general = openSettingsTab(main, 0);
        ((ListPreference) general.findPreference("UI/Language")).setValue("pt-BR");
        returnToMain(main);
        assertNotSame(main, controller.get());
        assertEquals("pt-BR", controller.get().appliedLanguage);
    }

    @Test
    public void themeChangedInSettingsRecreatesTheMainScreen() {
        ActivityController<MainActivity> controller = startMain(true);
        MainActivity main = controller.get();
        drawer(main, R.id.action_settings);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        idle();
        // "light" keeps the test configuration's day mode: a device merges AppCompat's recreate and
        // the screen's own into one relaunch, where Robolectric would run both.
        ((ListPreference) SettingsActivityTest.<PreferenceFragmentCompat>tab(settings.get(), 0).findPreference("UI/Theme")).setValue("light");
        settings.pause().stop().destroy(); // Back finishes the settings before the result arrives.
        returnToMain(main);
        assertNotSame(main, controller.get());
        assertEquals("light", controller.get().appliedTheme);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void setupWizardStoresBiosAndFolderAndTheMainScreenRescans() throws Exception {
        SettingsActivityTest.writeBios("scph_eur_200.bin");
        MainActivity main = startMain(false).get();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(8, started.requestCode);
        SetupWizardActivity wizard = Robolectric.buildActivity(SetupWizardActivity.class, started.intent).setup().get();
        idle();
        Button back = wizard.findViewById(R.id.back), next = wizard.findViewById(R.id.next);
        assertFalse(back.isEnabled());
        for (int page : new int[] {1, 2, 3, 2, 3}) {
            (page > wizard.viewPager.getCurrentItem() ? next : back).performClick();
            idle();
            assertEquals(page, wizard.viewPager.getCurrentItem());
        }
        SettingsCollectionFragment.BiosSettingsFragment bios = page(wizard, 3);
        bios.biosPreferences.get(0).performClick();
        assertEquals("scph_eur_200.bin", prefs().getString("Filenames/BIOS", null));

        next.performClick();
        idle();
        GameDirectoriesFragment folders = page(wizard, 4);
        folders.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse(games.getPath())));
        assertTrue(prefs().getStringSet("GameList/RecursivePaths", null).contains(games.getPath()));
        next.performClick();
        idle();
        assertEquals("Finish", next.getText().toString());
        next.performClick();
        assertTrue(wizard.isFinishing());

        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, listedGames(main, 1));
        assertEquals("Game One", main.gameList.entries[0].getTitle());
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(SetupWizardActivity wizard, int position) {
        Fragment page = wizard.getSupportFragmentManager().findFragmentByTag("f" + position);
        return (T) page.getChildFragmentManager().findFragmentById(R.id.fragment_view);
    }

    @Test
    public void gameFolderAddedInSettingsIsScannedAndItsGamesLeaveWithIt() throws Exception {
        MainActivity main = startMain(true).get();
        GameDirectoriesFragment folders = openSettingsTab(main, 5);
        folders.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse(games.getPath())));
        idle();
        assertEquals(games.getPath(), main.getContentResolver().getPersistedUriPermissions().get(0).getUri().toString());
        assertEquals(games.getPath(), ((TextView) folders.mRecyclerView.getChildAt(0).findViewById(R.id.path)).getText().toString());
        returnToMain(main);
        assertEquals(1, listedGames(main, 1));

        folders = openSettingsTab(main, 5);
        folders.mRecyclerView.getChildAt(0).findViewById(R.id.remove).performClick();
        returnToMain(main);
        assertEquals(0, listedGames(main, 0));
    }

    @Test
    public void drawerResetsToSafeOrUnsafeDefaults() {
        MainActivity main = startMain(true).get();
        prefs().edit().putString("EmuCore/Speedhacks/EECycleRate", "3").putBoolean("EmuCore/Speedhacks/vuThread", false).commit();
        drawer(main, R.id.action_reset_settings);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(prefs().getBoolean("EmuCore/Speedhacks/vuThread", false));
        assertEquals("0", prefs().getString("EmuCore/Speedhacks/EECycleRate", null));

        drawer(main, R.id.action_reset_settings);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(prefs().getBoolean("EmuCore/Speedhacks/vuThread", true));
    }
}
