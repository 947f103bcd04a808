/*
 * Robolectric tests that run the settings screens in the JVM and check what their controls write
 * to the default shared preferences and, in one test, to the core's inis/settings.ini. Each test
 * builds its activities, reaches a tab's fragment by pager position and drives it with clicks,
 * touches and list picks. It then reads the stored values back or opens a fresh activity to see
 * them shown again. The static helpers here (idle, prefs, tab, writeBios) are also used by
 * SettingsFromMainActivityTest.
 */
package xyz.calvevia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;

import app.listeners.FilePreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Before
    public void setUp() {
        // NativeLibrary.context is static and outlives a test, while Robolectric gives each test a
        // new application, so it is cleared before initializeOnce is called with this test's
        // application.
        NativeLibrary.context = null;
        NativeLibrary.initializeOnce(RuntimeEnvironment.getApplication(), false);
    }

    static void idle() {
        // Runs every task queued on the main looper; tests call it after each action that posts UI
        // work (tab switches, dialogs), since under Robolectric's paused looper those tasks don't
        // run on their own.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T tab(SettingsActivity activity, int position) {
        SettingsCollectionFragment collection = (SettingsCollectionFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        // Switching without smooth scroll and then idling lets the pager create the page; the
        // fragment can't be found by tag before that.
        collection.tabPager.setCurrentItem(position, false);
        idle();
        // ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id, which is
        // the position unless the adapter overrides getItemId.
        return (T) collection.getChildFragmentManager().findFragmentByTag("f" + position);
    }

    static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // A DOWN followed by an UP from this method acts as one tap on the view; the event sits at
        // (0, 0) with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
    }

    /** A 4 MiB image; the core describes it by its name's region and version words. */
    static File writeBios(String name) throws Exception {
        // Files go in the "bios" folder under NativeLibrary's data directory, which is where the
        // bios tab lists them from in biosTabListsDescribedFilesAndStoresThePick.
        File file = new File(new File(NativeLibrary.getDataDirectory(), "bios"), name);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // The file holds zeros: only its name and its 4 MiB length are set.
            out.setLength(4 * 1024 * 1024);
        }
        return file;
    }

    @Test
    public void everyTabOpensAndChangedValuesAreKept() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
        SettingsActivity activity = controller.get();
        // Nine tabs, positions 0 to 8, must each yield a fragment.
        for (int i = 0; i < 9; i++)
            assertNotNull("tab " + i, tab(activity, i));
        assertEquals("Game Folders", ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(5).getText());

        PreferenceFragmentCompat system = tab(activity, 1);
        ((SwitchPreferenceCompat) system.findPreference("EmuCore/Speedhacks/vuThread")).performClick();
        View increase = system.getListView().findViewById(R.id.increase);
        // Two taps on the increase control take EECycleSkip from 0 to 1 to 2, the value asserted
        // after teardown.
        touch(increase, MotionEvent.ACTION_DOWN);
        touch(increase, MotionEvent.ACTION_UP);
        touch(increase, MotionEvent.ACTION_DOWN);
        touch(increase, MotionEvent.ACTION_UP);

        PreferenceFragmentCompat graphics = tab(activity, 2);
        graphics.findPreference("EmuCore/GS/Renderer").performClick();
        idle();
        // PreferenceFragmentCompat shows a ListPreference's choices in a dialog fragment under
        // this tag in its parent fragment manager.
        DialogFragment listDialog = (DialogFragment) graphics.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ListView items = ((AlertDialog) listDialog.getDialog()).getListView();
        // Picks the third entry (index 2), whose stored value is "13" and whose label is
        // "Software", as the later asserts show.
        items.performItemClick(items.getChildAt(2), 2, 2);
        idle();
        // Values are read only after the activity is torn down, so anything it writes on pause,
        // stop or destroy is included.
        controller.pause().stop().destroy();

        assertTrue(prefs().getBoolean("EmuCore/Speedhacks/vuThread", false));
        assertEquals(2, prefs().getInt("EmuCore/Speedhacks/EECycleSkip", 0));
        assertEquals("13", prefs().getString("EmuCore/GS/Renderer", null));
        // The same three keys must also reach the core's ini file, read back with
        // FilePreferenceStore.
        FilePreferenceStore core = new FilePreferenceStore(new File(NativeLibrary.getDataDirectory(), "inis/settings.ini").getPath());
        assertTrue(core.getBoolean("EmuCore/Speedhacks/vuThread", false));
        assertEquals(2, core.getInt("EmuCore/Speedhacks/EECycleSkip", 0));
        assertEquals("13", core.getString("EmuCore/GS/Renderer", null));

        // A second activity must show the stored values again: switch checked, counter text "2"
        // and renderer entry "Software".
        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        system = tab(reopened, 1);
        assertTrue(((SwitchPreferenceCompat) system.findPreference("EmuCore/Speedhacks/vuThread")).isChecked());
        assertEquals("2", ((TextView) system.getListView().findViewById(R.id.value)).getText().toString());
        assertEquals("Software", ((ListPreference) ((PreferenceFragmentCompat) tab(reopened, 2)).findPreference("EmuCore/GS/Renderer")).getEntry());
    }

    @Test
    public void biosTabListsDescribedFilesAndStoresThePick() throws Exception {
        writeBios("scph_usa_230.bin");
        writeBios("scph_jpn_160.bin");
        // A file that isn't a BIOS image sits in the same folder; only the two .bin files may be
        // listed, hence the size of 2.
        new File(new File(NativeLibrary.getDataDirectory(), "bios"), "readme.txt").createNewFile();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        SettingsCollectionFragment.BiosSettingsFragment bios = tab(activity, 6);

        assertEquals(2, bios.biosPreferences.size());
        RadioButtonPreference usa = null;
        // Each entry's summary holds its file name; if none matches, usa stays null and the next
        // assert fails with a NullPointerException.
        for (RadioButtonPreference pref : bios.biosPreferences)
            if (pref.getSummary().toString().equals("scph_usa_230.bin"))
                usa = pref;
        // The title is built from the name: "scph_usa_230.bin" shows as "USA v2.30".
        assertEquals("USA v2.30", usa.getTitle().toString());
        usa.performClick();
        assertEquals("scph_usa_230.bin", prefs().getString("Filenames/BIOS", null));
        // After the click, exactly the picked entry is checked and every other one is cleared.
        for (RadioButtonPreference pref : bios.biosPreferences)
            assertEquals(pref == usa, pref.isChecked());
    }

    @Test
    public void memoryCardTabCreatesSetsAndSwapsSlots() {
        NativeLibrary.createMemoryCard("Card01", 1, 2);
        NativeLibrary.createMemoryCard("Card02", 1, 1);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        SettingsCollectionFragment.MemoryCardSettingsFragment cards = tab(activity, 4);

        cards.findPreference("__CREATE_NEW_MEMORY_CARD__").performClick();
        // The create entry starts CreateMemoryCardActivity rather than making a card itself.
        assertEquals(CreateMemoryCardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        pick(cards.cardPreferences[0], "Card01.ps2 (16 MB)");
        cards.cardPreferences[1].performClick();
        idle();
        // Slot 2's list still offers both cards, though Card01 is already in slot 1.
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        pick(cards.cardPreferences[1], "Card02.ps2 (8 MB)");
        assertEquals("Card01.ps2", prefs().getString("MemoryCards/Slot1_Filename", null));
        assertEquals("Card02.ps2", prefs().getString("MemoryCards/Slot2_Filename", null));

        // Swapping exchanges the two stored filenames and refreshes slot 1's summary to Card02
        // with its size.
        cards.findPreference("__SWAP_MEMORY_CARDS__").performClick();
        assertEquals("Card02.ps2", prefs().getString("MemoryCards/Slot1_Filename", null));
        assertEquals("Card01.ps2", prefs().getString("MemoryCards/Slot2_Filename", null));
        assertEquals("Card02.ps2 (8 MB)", cards.cardPreferences[0].getSummary().toString());
    }

    /** Opens the slot's card list and clicks the entry shown as label. */
    static void pick(MemoryCardNamePreference slot, String label) {
        // Each click opens a new dialog, so the latest dialog is the one for this slot.
        slot.performClick();
        idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItemAtPosition(i).toString().equals(label)) {
                // No item view is passed; the click is by position, and the list's listener
                // handles it.
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        // Reached only when no entry's text equals label.
        fail(label + " is not offered");
    }

    @Test
    public void menuResetRestoresTheDefaultsItNames() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
        prefs().edit().putString("EmuCore/Speedhacks/EECycleRate", "2").commit();
        shadowOf(controller.get()).clickMenuItem(R.id.action_reset_settings);
        idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("Unsafe default settings loaded.", ShadowToast.getTextOfLatestToast());
        assertEquals("0", prefs().getString("EmuCore/Speedhacks/EECycleRate", null));
        assertTrue(prefs().getBoolean("EmuCore/Speedhacks/vuThread", false));
    }

    static CreateMemoryCardActivity create(String name, boolean folder) {
        CreateMemoryCardActivity activity = Robolectric.buildActivity(CreateMemoryCardActivity.class).setup().get();
        // A folder card clicks otherTypeButton, while a file card clicks secondSizeButton, the
        // size whose file length the test checks.
        if (folder)
            activity.binding.otherTypeButton.performClick();
        else
            activity.binding.secondSizeButton.performClick();
        activity.binding.nameInput.setText(name);
        activity.binding.createButton.performClick();
        return activity;
    }

    @Test
    public void createsANamedCardOnceAndRefusesShortNames() {
        CreateMemoryCardActivity activity = create("Card", false);
        // "Card" is refused: the activity stays open and no card of that name exists.
        assertFalse(activity.isFinishing());
        assertNull(NativeLibrary.getMemoryCardInfo("Card"));

        activity = create("Card01", false);
        assertEquals("Memory card 'Card01' created.", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // The second size gives a file of 16384 × 528 × 2 = 17,301,504 bytes.
        assertEquals(16384L * 528 * 2, new File(NativeLibrary.getMemoryCardPath("Card01.ps2")).length());

        // The same name, even as a folder card, is refused with the exists toast, and the form
        // keeps its state.
        activity = create("Card01", true);
        assertEquals("A memory card named 'Card01' already exists.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(activity.binding.firstSizeButton.isChecked());
        // The folder type shows as selectedType 2, with the first size button left unchecked.
        assertEquals(2, activity.selectedType);
    }
}
