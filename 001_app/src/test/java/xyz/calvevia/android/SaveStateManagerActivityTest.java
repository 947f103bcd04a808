/*
 * Makes real save states by booting two ISO images in EmulationActivity and saving slots, then
 * opens the save-state manager to check its list. Each game gets a header row, a LinearLayout
 * whose first child is the title text and whose second deletes all of that game's states, followed
 * by a RecyclerView of those states. The VM is shut down after each test so no emulation carries
 * over. Rows are looked up only after the RecyclerView is forced to measure and lay out, and every
 * delete goes through a confirmation dialog that confirm() accepts after idling the looper.
 */
package xyz.calvevia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;

import app.listeners.EmulationThread;

/** The drawer's save-state cleanup, over states that the VM wrote for two games. */
@RunWith(RobolectricTestRunner.class)
public class SaveStateManagerActivityTest {
    @After
    public void tearDown() {
        // This shuts the VM down even when a test fails while a game is running.
        NativeLibrary.shutdownVM();
    }

    /** Boots the game and saves the slots, each file dated a minute after the one before. */
    private static void save(File game, int... slots) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmulationActivity.class).putExtra("bootPath", game.getPath());
        // The boot helper returns the emulation thread so that it can be joined after shutdown.
        EmulationThread thread = EmulationActivityTest.boot(Robolectric.buildActivity(EmulationActivity.class, intent).create().get(), game);
        // The running game's serial and CRC give the save-state paths for each slot.
        app.listeners.GameInfo info = NativeLibrary.getGameInfo();
        for (int slot : slots) {
            NativeLibrary.saveStateSlot(slot);
            // The modified time is 1_700_000_000_000 plus slot minutes. Slot 1 gets +60000 and
            // slot 2 gets +120000, so a higher slot is newer; slot 2's 1_700_000_120_000 is
            // checked below.
            new File(NativeLibrary.getSaveStatePath(info.serial, info.crc, slot)).setLastModified(1_700_000_000_000L + slot * 60_000L);
        }
        NativeLibrary.shutdownVM();
        // The join waits up to 5 seconds for the emulation thread to end after the shutdown.
        thread.join(5000);
        // Only those slots: the resume save that the shutdown wrote goes.
        new File(NativeLibrary.getSaveStatePath(info.serial, info.crc, -1)).delete();
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // Without a measure and layout the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition finds nothing.
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position);
    }

    private static void confirm() {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsDeletesAndLoadsStatesPerGame() throws Exception {
        NativeLibrary.initializeOnce(RuntimeEnvironment.getApplication(), false);
        // The games go under the data directory's roms folder, which is then made the game list
        // path.
        File roms = new File(NativeLibrary.getDataDirectory(), "roms");
        roms.mkdirs();
        File alpha = new File(roms, "Alpha.iso"), beta = new File(roms, "Beta.iso");
        MainActivityTest.writeIso(alpha, "cdrom0:\\SLUS_209.46;1");
        MainActivityTest.writeIso(beta, "cdrom0:\\SLES_123.45;1");
        // Alpha gets slots 1 and 2 and Beta gets slot 3, giving three state files in all.
        save(alpha, 1, 2);
        save(beta, 3);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putStringSet("GameList/Paths", Collections.singleton(roms.getPath())).commit();

        SaveStateManagerActivity activity = Robolectric.buildActivity(SaveStateManagerActivity.class).setup().get();
        // The list refresh gives the manager titles for the sections before refreshStates rebuilds
        // the view.
        NativeLibrary.refreshGameList(false, false, new AndroidProgressCallback(activity));
        activity.refreshStates();
        LinearLayout list = activity.list;
        // Four children: a header and a state list for each of the two games.
        assertEquals(4, list.getChildCount());
        // Sections go by serial: Beta's SLES-12345 first.
        assertEquals("Beta (SLES-12345)", ((TextView) ((LinearLayout) list.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals("Alpha (SLUS-20946)", ((TextView) ((LinearLayout) list.getChildAt(2)).getChildAt(0)).getText().toString());
        RecyclerView alphaStates = (RecyclerView) list.getChildAt(3);
        // Position 0 holds the newest state, slot 2, whose file time is a minute later than slot
        // 1's.
        SaveStateManagerActivity.SaveStateHolder newest = (SaveStateManagerActivity.SaveStateHolder) row(alphaStates, 0);
        assertEquals("Save Slot 2", newest.summary.getText().toString());
        // The timestamp uses a FULL date with a MEDIUM time for slot 2's file time.
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM).format(new Date(1_700_000_120_000L)), newest.timestamp.getText().toString());
        // The screenshot loads asynchronously, so the test waits for a bitmap to appear.
        EmulationActivityTest.waitFor(() -> newest.image.getDrawable() instanceof BitmapDrawable);

        // Loading asks for the emulation screen with the game and the state.
        newest.itemView.performClick();
        ShadowActivity.IntentForResult load = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EmulationActivity.class.getName(), load.intent.getComponent().getClassName());
        assertEquals(alpha.getPath(), load.intent.getStringExtra("bootPath"));
        String newestPath = load.intent.getStringExtra("saveStatePath");
        // The state file name is the serial, the CRC in eight hex digits in brackets, then the
        // slot as two digits: slot 2 gives ".02.p2s".
        assertTrue(newestPath.endsWith("SLUS-20946 (" + String.format("%08X", NativeLibrary.getGameListEntry(alpha.getPath()).getCRC()) + ").02.p2s"));

        newest.delete.performClick();
        confirm();
        assertFalse(new File(newestPath).exists());
        // Deleting the newest state leaves only slot 1 in Alpha's list.
        assertEquals(1, alphaStates.getAdapter().getItemCount());

        ((LinearLayout) list.getChildAt(0)).getChildAt(1).performClick();
        confirm();
        // Deleting all of Beta's states removes both its header and its list.
        assertEquals(2, list.getChildCount());
        // One file remains in sstates, Alpha's slot 1.
        assertEquals(1, new File(NativeLibrary.getDataDirectory(), "sstates").list().length);
    }

    @Test
    public void deletingAGamesLastStateTakesItsHeader() throws Exception {
        NativeLibrary.initializeOnce(RuntimeEnvironment.getApplication(), false);
        File gamma = new File(NativeLibrary.getDataDirectory(), "roms/Gamma.iso");
        gamma.getParentFile().mkdirs();
        MainActivityTest.writeIso(gamma, "cdrom0:\\SLPM_654.32;1");
        save(gamma, 1);
        SaveStateManagerActivity activity = Robolectric.buildActivity(SaveStateManagerActivity.class).setup().get();
        ((SaveStateManagerActivity.SaveStateHolder) row((RecyclerView) activity.list.getChildAt(1), 0)).delete.performClick();
        confirm();
        // Once the only state is deleted, its header goes too and a lone TextView is the list's
        // only child.
        assertEquals(1, activity.list.getChildCount());
        assertTrue(activity.list.getChildAt(0) instanceof TextView);
    }
}
