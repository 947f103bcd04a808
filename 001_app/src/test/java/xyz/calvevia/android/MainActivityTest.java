/*
 * Runs the launcher against a temporary folder that holds an ISO, a CHD, an M3U playlist, an ELF
 * and a text file; the scans here settle on four entries. Tests build MainActivity with create()
 * only. behindGate then initialises the native library and a GameList on that activity and waits
 * for the background scan to fill the entries. From there the tests call activity methods directly
 * and answer started-for-result intents with file Uris through the Robolectric shadow.
 */
package xyz.calvevia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.listeners.GameListMenuListener;

/**
 * The launcher, MainActivity, with a folder of games. Without a licence its onCreate stops at the
 * gate, so the jobs behind it run on that refused activity, given the game list its onCreate would
 * have made.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private File games;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        games = temp.newFolder("games");
        writeIso(new File(games, "Alpha.iso"), "cdrom0:\\SLUS_209.46;1");
        Files.write(new File(games, "Beta.chd").toPath(), new byte[100]);
        // The playlist's only line names Alpha.iso from the same folder.
        Files.write(new File(games, "Gamma.m3u").toPath(), "Alpha.iso\n".getBytes());
        Files.write(new File(games, "Delta.elf").toPath(), new byte[50]);
        // The text file is not among the four entries that behindGate waits for.
        Files.write(new File(games, "notes.txt").toPath(), new byte[5]);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() stores the folder synchronously, before any scan reads GameList/Paths.
        prefs.edit().putStringSet("GameList/Paths", Collections.singleton(games.getPath())).commit();
    }

    /** An ISO 9660 image whose root holds SYSTEM.CNF with the given boot line. */
    static void writeIso(File file, String boot) throws Exception {
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // Twenty sectors of 2048 zero bytes leave room for sectors 0 to 19.
            out.setLength(20 * 2048);
            // Sector 16 holds the primary volume descriptor: type byte 1 followed by the standard
            // identifier "CD001".
            out.seek(16 * 2048);
            out.write(1);
            out.write("CD001".getBytes(StandardCharsets.US_ASCII));
            // This is the SYSTEM.CNF text with its BOOT2 and VER lines, each ending in CRLF.
            byte[] cnf = ("BOOT2 = " + boot + "\r\nVER = 1.00\r\n").getBytes(StandardCharsets.US_ASCII);
            // The root directory record starts at byte 156 of the descriptor. Its extent location
            // at +2 is little-endian 32-bit, here sector 18.
            out.seek(16 * 2048 + 156 + 2);
            out.write(new byte[] {18, 0, 0, 0});
            // The root directory's data length is also little-endian: bytes 0, 8, 0, 0 give
            // 0x0800, which is 2048, one sector.
            out.seek(16 * 2048 + 156 + 10);
            out.write(new byte[] {0, 8, 0, 0});
            out.seek(18 * 2048);
            // Sector 18 holds a single directory record, whose length is the 33 fixed bytes plus
            // the 12-byte file name.
            out.write(33 + 12);
            out.seek(18 * 2048 + 2);
            // The file's data sits at sector 19.
            out.write(new byte[] {19, 0, 0, 0});
            out.seek(18 * 2048 + 10);
            // Only the low byte of the length is set, so the boot text has to stay under 256
            // bytes.
            out.write(new byte[] {(byte) cnf.length, 0, 0, 0});
            out.seek(18 * 2048 + 32);
            // The name length 12 matches "SYSTEM.CNF;1", which is 12 characters long.
            out.write(12);
            out.write("SYSTEM.CNF;1".getBytes(StandardCharsets.US_ASCII));
            out.seek(19 * 2048);
            out.write(cnf);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // This allows up to 500 rounds of idling plus a 10 ms sleep, about 5 seconds, because the
        // scan runs off the main thread and posts its results. A last idle and assert then fail
        // with "timed out" if the condition still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Refused at the gate, then given the core and game list its onCreate would make; waits for the first scan. */
    private MainActivity behindGate(int games) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // Taking the activation start off the queue means that later getNextStartedActivity calls
        // only see starts the test caused.
        shadowOf(activity).getNextStartedActivity(); // the activation screen
        NativeLibrary.initializeOnce(activity, false);
        activity.gameList = new GameList(activity);
        activity.gameList.scanGames(false);
        // The scan is done once the entries array reaches the count the caller expects.
        waitFor(() -> activity.gameList.entries.length == games);
        return activity;
    }

    private static String title(Dialog dialog) {
        return String.valueOf(shadowOf((AlertDialog) dialog).getTitle());
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent pick(File file) {
        return new Intent().setData(Uri.fromFile(file));
    }

    /** Answers the activity last asked for with requestCode, returning what was asked for. */
    private static Intent answer(MainActivity activity, int requestCode, Intent data) {
        // The request code is checked so each test knows which picker it is answering: 5 for
        // covers, 3 for a BIOS.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, asked.requestCode);
        // The result is delivered as RESULT_OK with the picked file's Uri and then idled, so
        // onActivityResult's work is finished on return.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        return asked.intent;
    }

    private File image(String name) throws Exception {
        File file = temp.newFile(name);
        // A 30 by 40 PNG serves as the picked cover image.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(30, 40, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private File bios() throws Exception {
        File file = new File(temp.getRoot(), "SCPH-10000_BIOS_V1_JAP_100.bin");
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // 4 * 1024 * 1024 = 4194304 zero bytes, the size checked after the copy.
            out.setLength(4 * 1024 * 1024);
        }
        return file;
    }

    @Test
    public void launcherWithoutLicenceOpensActivationAndLeavesTheCoreAlone() {
        // Clearing the context shows whether the launcher initialises the core on its own.
        NativeLibrary.context = null;
        Map<String, ?> before = new HashMap<>(prefs.getAll());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("com.albeto.highsystem.ActivationActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Past the gate nothing happened: no core, no game list, no game list cache and no change
        // to preferences.
        assertNull(NativeLibrary.context);
        assertNull(activity.gameList);
        assertFalse(new File(activity.getExternalFilesDir(null), "cache/gamelist.cache").exists());
        assertEquals(before, prefs.getAll());
    }

    @Test
    public void cancelledCoverPickSavesNothingAndForgetsTheEntry() throws Exception {
        MainActivity activity = behindGate(4);
        activity.pendingCoverEntryPath = activity.gameList.entries[0].getPath();
        // Request code 5 with RESULT_CANCELED and no data clears the pending entry and writes no
        // cover.
        activity.onActivityResult(5, Activity.RESULT_CANCELED, null);
        assertNull(activity.pendingCoverEntryPath);
        assertEquals(0, new File(NativeLibrary.getCoversDirectory()).list().length);
        assertNull(activity.gameList.entries[0].getCoverPath());
    }

    @Test
    public void searchAndDrawerFiltersNarrowTheList() throws Exception {
        GameList list = behindGate(4).gameList;
        // The search matches "ALP" to Alpha regardless of case; an empty search sets
        // filteredEntries to null instead of a full list.
        list.setSearch("ALP");
        assertEquals(1, list.filteredEntries.size());
        list.setSearch("zzz");
        assertEquals(0, list.filteredEntries.size());
        list.setSearch("");
        assertNull(list.filteredEntries);

        list.setTypeFilter(GameListEntry.EntryType.Disc);
        // The Disc filter matches the ISO and the CHD, Alpha and Beta.
        assertEquals(2, list.filteredEntries.size());
        list.setTypeFilter(GameListEntry.EntryType.Playlist);
        assertEquals(1, list.filteredEntries.size());
        list.setTypeFilter(GameListEntry.EntryType.Executable);
        assertEquals("Delta", list.filteredEntries.get(0).getTitle());

        writeIso(new File(games, "Epsilon.iso"), "cdrom0:\\SLES_123.45;1");
        // The new ISO takes the list to 5. A scan with true after deleting Beta drops its entry,
        // back to 4.
        list.scanGames(false);
        waitFor(() -> list.entries.length == 5);
        new File(games, "Beta.chd").delete();
        list.scanGames(true);
        waitFor(() -> list.entries.length == 4);
    }

    @Test
    public void entryMenuSetsCoverFromPickedImage() throws Exception {
        MainActivity activity = behindGate(4);
        GameListEntry alpha = activity.gameList.entries[0];
        // A popup inflated here supplies the real menu item that the listener expects.
        PopupMenu popup = new PopupMenu(activity, new View(activity));
        popup.inflate(R.menu.menu_game_list_entry);
        MenuItem choose = popup.getMenu().findItem(R.id.game_list_entry_menu_choose_cover_image);
        // The listener returns true for a handled item and records which entry is waiting for a
        // cover.
        assertTrue(new GameListMenuListener(activity, alpha).onMenuItemClick(choose));
        assertEquals(alpha.getPath(), activity.pendingCoverEntryPath);

        // The cover is copied into the covers directory under the entry's title with a .png suffix
        // and set on the entry.
        Intent asked = answer(activity, 5, pick(image("cover.png")));
        assertEquals(Intent.ACTION_CHOOSER, asked.getAction());
        File cover = new File(NativeLibrary.getCoversDirectory(), "Alpha.png");
        assertTrue(cover.isFile());
        assertEquals(cover.getPath(), alpha.getCoverPath());
        assertNull(activity.pendingCoverEntryPath);
        // A rescan finds the cover beside the other covers again.
        activity.gameList.scanGames(true);
        // The rescan replaces the entry objects, so the wait ends when index 0 is no longer the
        // old Alpha object.
        waitFor(() -> activity.gameList.entries[0] != alpha);
        assertEquals(cover.getPath(), activity.gameList.entries[0].getCoverPath());
    }

    @Test
    public void startingWithoutBiosPromptsAndImportsOne() throws Exception {
        MainActivity activity = behindGate(4);
        // With no BIOS imported, a prompt is shown and no emulation start is queued.
        activity.showResumeDialog(activity.gameList.entries[0]);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Missing BIOS Image", title(prompt));
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(prompt, DialogInterface.BUTTON_POSITIVE);
        // Yes opens a GET_CONTENT picker under request code 3.
        Intent asked = answer(activity, 3, pick(bios()));
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        // The import keeps the picked file's name under the bios folder of the data directory,
        // full size.
        File copied = new File(NativeLibrary.getDataDirectory(), "bios/SCPH-10000_BIOS_V1_JAP_100.bin");
        assertEquals(4 * 1024 * 1024, copied.length());
        activity.showResumeDialog(activity.gameList.entries[0]);
        assertEquals("xyz.calvevia.android.EmulationActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startingOffersResumeSaveElseBootsAtOnce() throws Exception {
        MainActivity activity = behindGate(4);
        NativeLibrary.importBIOS(activity, Uri.fromFile(bios()));
        GameListEntry alpha = activity.gameList.entries[0];
        activity.showResumeDialog(alpha);
        // Without a resume save the game boots at once with bootPath and no saveStatePath.
        Intent boot = shadowOf(activity).getNextStartedActivity();
        assertEquals("xyz.calvevia.android.EmulationActivity", boot.getComponent().getClassName());
        assertEquals(alpha.getPath(), boot.getStringExtra("bootPath"));
        assertFalse(boot.hasExtra("saveStatePath"));

        // Slot -1 names the resume save that the offer dialog looks for.
        File save = new File(NativeLibrary.getSaveStatePath(alpha.getSerial(), alpha.getCRC(), -1));
        save.getParentFile().mkdirs();
        Files.write(save.toPath(), new byte[10]);
        activity.showResumeDialog(alpha);
        // With the save present nothing starts until the dialog is answered.
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        click(offer, DialogInterface.BUTTON_POSITIVE);
        // Yes boots from the save, passing its path as saveStatePath.
        assertEquals(save.getPath(), shadowOf(activity).getNextStartedActivity().getStringExtra("saveStatePath"));

        activity.showResumeDialog(alpha);
        // The neutral button deletes the save and boots without it.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(save.exists());
        assertFalse(shadowOf(activity).getNextStartedActivity().hasExtra("saveStatePath"));
    }

    @Test
    public void shortcutOfAGameWithoutCoverGetsItsTitleCover() {
        // The entry has a null cover path, yet its launcher icon is still a bitmap.
        GameListEntry entry = new GameListEntry(0, 0, new File(games, "Alpha.iso").getPath(), null, "Alpha", 0, 0, 0, 0, 0, 0, null);
        assertEquals(Icon.TYPE_BITMAP, entry.getIconForLauncher(RuntimeEnvironment.getApplication()).getType());
    }
}
