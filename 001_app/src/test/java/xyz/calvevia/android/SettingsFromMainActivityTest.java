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

    static MainActivity startMain(boolean wizardDone) {
        prefs().edit().putBoolean("UI/HasRunWizard", wizardDone).putInt("Main/UpdateNotesVersion", 4).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    static void drawer(MainActivity main, int item) {
        MainActivity.handleOptionsItem(main, ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        idle();
    }

    /** Waits for the background scan to post its entries. */
    static int listedGames(MainActivity main) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle();
            if (main.gameList.entries != null && main.gameList.entries.length > 0)
                return main.gameList.entries.length;
            Thread.sleep(20);
        }
        return 0;
    }

    @Test
    public void themeOrLanguageChangedInSettingsRecreatesTheMainScreen() {
        prefs().edit().putBoolean("UI/HasRunWizard", true).putInt("Main/UpdateNotesVersion", 4).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity main = controller.get();
        drawer(main, R.id.action_settings);
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        ActivityController<SettingsActivity> activity = Robolectric.buildActivity(SettingsActivity.class, settings.intent).setup();
        idle();
        ListPreference language = ((PreferenceFragmentCompat) SettingsActivityTest.tab(activity.get(), 0)).findPreference("UI/Language");
        language.setValue("pt-BR");
        activity.pause().stop().destroy();
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null);
        idle();
        assertNotSame(main, controller.get());
        assertEquals("pt-BR", controller.get().appliedLanguage);
    }

    @Test
    public void setupWizardStoresBiosAndFolderAndTheMainScreenRescans() throws Exception {
        SettingsActivityTest.writeBios("scph_e.bin", "0200EC20040614");
        MainActivity main = startMain(false);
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
        assertEquals("scph_e.bin", prefs().getString("Filenames/BIOS", null));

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
        assertEquals(1, listedGames(main));
        assertEquals("Game One", main.gameList.entries[0].getTitle());
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(SetupWizardActivity wizard, int position) {
        Fragment page = wizard.getSupportFragmentManager().findFragmentByTag("f" + position);
        return (T) page.getChildFragmentManager().findFragmentById(R.id.fragment_view);
    }

    @Test
    public void gameFolderAddedInSettingsIsScannedAndItsGamesLeaveWithIt() throws Exception {
        MainActivity main = startMain(true);
        GameDirectoriesFragment folders = openFolders(main);
        folders.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse(games.getPath())));
        shadowOf(main).receiveResult(new Intent(main, SettingsActivity.class), Activity.RESULT_OK, null);
        assertEquals(1, listedGames(main));

        folders = openFolders(main);
        folders.mRecyclerView.getChildAt(0).findViewById(R.id.remove).performClick();
        shadowOf(main).receiveResult(new Intent(main, SettingsActivity.class), Activity.RESULT_OK, null);
        for (int i = 0; i < 100 && main.gameList.entries.length > 0; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(0, main.gameList.entries.length);
    }

    static GameDirectoriesFragment openFolders(MainActivity main) {
        drawer(main, R.id.action_settings);
        Intent settings = shadowOf(main).getNextStartedActivity();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        idle();
        return SettingsActivityTest.tab(activity, 5);
    }

    @Test
    public void drawerResetsToSafeOrUnsafeDefaults() {
        MainActivity main = startMain(true);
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
