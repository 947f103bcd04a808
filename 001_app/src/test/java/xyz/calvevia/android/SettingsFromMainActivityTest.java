/*
 * Each test resets NativeLibrary as SettingsActivityTest does, puts a 4096-byte "Game One.iso" in
 * a games folder under the data directory, and reuses that class's idle, prefs, tab and writeBios.
 * Wizard and settings pages are found by their ViewPager2 tags. The folder picker's reply is
 * delivered by calling the fragment's onActivityResult directly with the folder path as its data
 * URI.
 */
package xyz.calvevia.android;

import static org.junit.Assert.*;
import static xyz.calvevia.android.SettingsActivityTest.idle;
import static xyz.calvevia.android.SettingsActivityTest.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.listeners.GameDirectoriesFragment;

/**
 * The settings jobs that start on the main screen, which sits behind the licence gate: the screens
 * it opens, started with the intents it gives them, and its drawer's reset on the refused launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFromMainActivityTest {
    /**
     * Games folder under the data directory, made anew in each setUp; its path is the one the
     * folder tests add and expect back.
     */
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

    /** Opens settings, with the intent the drawer gives, on the given tab. */
    static <T extends Fragment> T openSettingsTab(int tab) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().get();
        idle();
        return SettingsActivityTest.tab(settings, tab);
    }

    @Test
    public void setupWizardStoresBiosAndFolder() throws Exception {
        SettingsActivityTest.writeBios("scph_eur_200.bin");
        SetupWizardActivity wizard = Robolectric.buildActivity(SetupWizardActivity.class, new Intent(RuntimeEnvironment.getApplication(), SetupWizardActivity.class)).setup().get();
        idle();
        Button back = wizard.findViewById(R.id.back), next = wizard.findViewById(R.id.next);
        assertFalse(back.isEnabled());
        for (int page : new int[] {1, 2, 3, 2, 3}) {
            (page > wizard.viewPager.getCurrentItem() ? next : back).performClick();
            idle();
            assertEquals(page, wizard.viewPager.getCurrentItem());
        }
        // No preset stored reads as safe: the safe button is the checked one.
        SetupWizardActivity.SettingsPage.SettingsPreferenceFragment presets = page(wizard, 2);
        RadioButtonPreference safe = presets.radioPreferences.get(0), unsafe = presets.radioPreferences.get(1);
        assertEquals("Safe Defaults", safe.getTitle().toString());
        assertTrue(safe.isChecked() && !unsafe.isChecked());
        unsafe.performClick();
        assertEquals("unsafe", prefs().getString("UI/PerformancePreset", null));
        assertFalse(safe.isChecked());
        SettingsCollectionFragment.BiosSettingsFragment bios = page(wizard, 3);
        // The only BIOS written is scph_eur_200.bin, so it is the first entry.
        bios.biosPreferences.get(0).performClick();
        assertEquals("scph_eur_200.bin", prefs().getString("Filenames/BIOS", null));

        // Moves to page 4, the game folders page.
        next.performClick();
        idle();
        GameDirectoriesFragment folders = page(wizard, 4);
        // Request code 1 with the folder path as data, as the folder picker would reply.
        folders.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse(games.getPath())));
        assertTrue(prefs().getStringSet("GameList/RecursivePaths", null).contains(games.getPath()));
        next.performClick();
        idle();
        // On the last page the next button reads "Finish" and finishes the wizard.
        assertEquals("Finish", next.getText().toString());
        next.performClick();
        assertTrue(wizard.isFinishing());
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(SetupWizardActivity wizard, int position) {
        Fragment page = wizard.getSupportFragmentManager().findFragmentByTag("f" + position);
        return (T) page.getChildFragmentManager().findFragmentById(R.id.fragment_view);
    }

    @Test
    public void gameFolderAddedInSettingsIsKeptAndRemoved() throws Exception {
        // Tab 5 is the Game Folders tab.
        GameDirectoriesFragment folders = openSettingsTab(5);
        folders.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse(games.getPath())));
        idle();
        // Adding the folder also persists a URI permission for it through the content resolver.
        assertEquals(games.getPath(), RuntimeEnvironment.getApplication().getContentResolver().getPersistedUriPermissions().get(0).getUri().toString());
        assertEquals(games.getPath(), ((TextView) folders.mRecyclerView.getChildAt(0).findViewById(R.id.path)).getText().toString());

        // A fresh settings activity must list the folder again; removing it leaves RecursivePaths
        // empty.
        folders = openSettingsTab(5);
        folders.mRecyclerView.getChildAt(0).findViewById(R.id.remove).performClick();
        assertTrue(prefs().getStringSet("GameList/RecursivePaths", null).isEmpty());
    }

    @Test
    public void drawerResetsToSafeOrUnsafeDefaults() {
        // Only create() is run; showResetSettingsDialog is then called directly.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        prefs().edit().putString("EmuCore/Speedhacks/EECycleRate", "3").putBoolean("EmuCore/Speedhacks/vuThread", false).commit();
        main.showResetSettingsDialog();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(prefs().getBoolean("EmuCore/Speedhacks/vuThread", false));
        assertEquals("0", prefs().getString("EmuCore/Speedhacks/EECycleRate", null));

        main.showResetSettingsDialog();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(prefs().getBoolean("EmuCore/Speedhacks/vuThread", true));
    }
}
