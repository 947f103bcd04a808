package xyz.calvevia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import app.listeners.DataImporter;
import app.listeners.GameListMenuListener;

/** MainActivity's jobs, started directly (it sits behind the licence gate) with a folder of games. */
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
        Files.write(new File(games, "Gamma.m3u").toPath(), "Alpha.iso\n".getBytes());
        Files.write(new File(games, "Delta.elf").toPath(), new byte[50]);
        Files.write(new File(games, "notes.txt").toPath(), new byte[5]);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putStringSet("GameList/Paths", Collections.singleton(games.getPath()))
            .putBoolean("UI/HasRunWizard", true).putInt("Main/UpdateNotesVersion", 4).commit();
    }

    /** An ISO 9660 image whose root holds SYSTEM.CNF with the given boot line. */
    static void writeIso(File file, String boot) throws Exception {
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(20 * 2048);
            out.seek(16 * 2048);
            out.write(1);
            out.write("CD001".getBytes(StandardCharsets.US_ASCII));
            byte[] cnf = ("BOOT2 = " + boot + "\r\nVER = 1.00\r\n").getBytes(StandardCharsets.US_ASCII);
            out.seek(16 * 2048 + 156 + 2);
            out.write(new byte[] {18, 0, 0, 0});
            out.seek(16 * 2048 + 156 + 10);
            out.write(new byte[] {0, 8, 0, 0});
            out.seek(18 * 2048);
            out.write(33 + 12);
            out.seek(18 * 2048 + 2);
            out.write(new byte[] {19, 0, 0, 0});
            out.seek(18 * 2048 + 10);
            out.write(new byte[] {(byte) cnf.length, 0, 0, 0});
            out.seek(18 * 2048 + 32);
            out.write(12);
            out.write("SYSTEM.CNF;1".getBytes(StandardCharsets.US_ASCII));
            out.seek(19 * 2048);
            out.write(cnf);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Starts the screen and waits for its first scan. */
    private MainActivity start(int games) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.gameList.entries.length == games);
        return activity;
    }

    private static int shown(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.game_list_view);
        return list.getAdapter().getItemCount();
    }

    private static void drawer(MainActivity activity, int id) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(Dialog dialog) {
        return String.valueOf(shadowOf((AlertDialog) dialog).getTitle());
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebView page(Dialog dialog) {
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>(Collections.singleton(dialog.getWindow().getDecorView()));
        while (!views.isEmpty()) {
            View view = views.pop();
            if (view instanceof WebView)
                return (WebView) view;
            if (view instanceof android.view.ViewGroup)
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                    views.push(((android.view.ViewGroup) view).getChildAt(i));
        }
        return null;
    }

    private static Intent pick(File file) {
        return new Intent().setData(Uri.fromFile(file));
    }

    /** Answers the activity last asked for with requestCode, returning what was asked for. */
    private static Intent answer(MainActivity activity, int requestCode, Intent data) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, asked.requestCode);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        return asked.intent;
    }

    private static View row(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.game_list_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(position);
    }

    private File image(String name) throws Exception {
        File file = temp.newFile(name);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(30, 40, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private File bios() throws Exception {
        File file = new File(temp.getRoot(), "SCPH-10000_BIOS_V1_JAP_100.bin");
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(4 * 1024 * 1024);
        }
        return file;
    }

    @Test
    public void firstStartRunsSetupThenUpdateNoteShowsOnce() throws Exception {
        prefs.edit().remove("UI/HasRunWizard").commit();
        MainActivity first = start(4);
        assertTrue(prefs.getBoolean("UI/HasRunWizard", false));
        ShadowActivity.IntentForResult wizard = shadowOf(first).getNextStartedActivityForResult();
        assertEquals(SetupWizardActivity.class.getName(), wizard.intent.getComponent().getClassName());
        assertEquals(8, wizard.requestCode);

        prefs.edit().putInt("Main/UpdateNotesVersion", 2).commit();
        ShadowDialog.reset();
        start(4);
        assertEquals("Update Notes", title(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(4, prefs.getInt("Main/UpdateNotesVersion", 0));

        ShadowDialog.reset();
        start(4);
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertNotEquals("Update Notes", title(dialog));
    }

    @Test
    public void unreadableNotesVersionShowsNoNoteAndIsReplaced() throws Exception {
        prefs.edit().putString("Main/UpdateNotesVersion", "old").commit();
        start(4);
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertNotEquals("Update Notes", title(dialog));
        assertEquals(4, prefs.getInt("Main/UpdateNotesVersion", 0));
    }

    @Test
    public void cancelledCoverPickSavesNothingAndForgetsTheEntry() throws Exception {
        MainActivity activity = start(4);
        activity.pendingCoverEntryPath = activity.gameList.entries[0].getPath();
        activity.onActivityResult(5, Activity.RESULT_CANCELED, null);
        assertNull(activity.pendingCoverEntryPath);
        assertEquals(0, new File(NativeLibrary.getCoversDirectory()).list().length);
        assertNull(activity.gameList.entries[0].getCoverPath());
    }

    @Test
    public void gameListShowsFolderAndGridToggleIsStored() throws Exception {
        MainActivity activity = start(4);
        assertSame(activity.gameListFragment, activity.currentFragment);
        assertEquals(4, shown(activity));
        TextView firstTitle = row(activity, 0).findViewById(R.id.game_list_view_entry_title);
        assertEquals("Alpha", firstTitle.getText().toString());
        GameListEntry alpha = activity.gameList.entries[0];
        assertEquals("SLUS-20946", alpha.getSerial());
        assertEquals(GameListEntry.Region.NTSC_U, alpha.getRegion());

        shadowOf(activity).clickMenuItem(R.id.action_switch_view);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("UI/GameGridView", false));
        assertSame(activity.gameGridFragment, activity.currentFragment);
        assertEquals(4, shown(activity));
        shadowOf(activity).clickMenuItem(R.id.action_switch_view);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("UI/GameGridView", true));
        assertSame(activity.gameListFragment, activity.currentFragment);
    }

    @Test
    public void emptyFolderShowsEmptyState() throws Exception {
        for (File file : games.listFiles())
            file.delete();
        MainActivity activity = start(0);
        waitFor(() -> activity.currentFragment == activity.emptyStateFragment);
        assertNotNull(activity.findViewById(R.id.add_game_directory));
    }

    @Test
    public void searchAndDrawerFiltersNarrowTheList() throws Exception {
        MainActivity activity = start(4);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("ALP", false);
        assertEquals(1, shown(activity));
        search.setQuery("zzz", false);
        assertEquals(0, shown(activity));
        assertSame("a search never shows the empty state", activity.gameListFragment, activity.currentFragment);
        search.setQuery("", false);
        assertEquals(4, shown(activity));

        TextView title = activity.findViewById(R.id.toolbar_title);
        drawer(activity, R.id.game_list_filter_disc);
        assertEquals(2, shown(activity));
        assertEquals("Disc Images", title.getText().toString());
        drawer(activity, R.id.game_list_filter_playlist);
        assertEquals(1, shown(activity));
        drawer(activity, R.id.game_list_filter_executable);
        assertEquals("Delta", activity.gameList.filteredEntries.get(0).getTitle());
        drawer(activity, R.id.game_list_filter_all);
        assertEquals(4, shown(activity));
        assertEquals("All Games", title.getText().toString());

        writeIso(new File(games, "Epsilon.iso"), "cdrom0:\\SLES_123.45;1");
        drawer(activity, R.id.action_scan_for_new_games);
        waitFor(() -> activity.gameList.entries.length == 5);
        assertEquals(5, shown(activity));
        new File(games, "Beta.chd").delete();
        drawer(activity, R.id.action_rescan_all_games);
        waitFor(() -> activity.gameList.entries.length == 4);
    }

    @Test
    public void entryMenuSetsCoverFromPickedImage() throws Exception {
        MainActivity activity = start(4);
        GameListEntry alpha = activity.gameList.entries[0];
        PopupMenu popup = new PopupMenu(activity, activity.findViewById(R.id.toolbar));
        popup.inflate(R.menu.menu_game_list_entry);
        MenuItem choose = popup.getMenu().findItem(R.id.game_list_entry_menu_choose_cover_image);
        assertTrue(new GameListMenuListener(activity, alpha).onMenuItemClick(choose));
        assertEquals(alpha.getPath(), activity.pendingCoverEntryPath);

        Intent asked = answer(activity, 5, pick(image("cover.png")));
        assertEquals(Intent.ACTION_CHOOSER, asked.getAction());
        File cover = new File(NativeLibrary.getCoversDirectory(), "Alpha.png");
        assertTrue(cover.isFile());
        assertEquals(cover.getPath(), alpha.getCoverPath());
        assertNull(activity.pendingCoverEntryPath);
        // A rescan finds the cover beside the other covers again.
        drawer(activity, R.id.action_rescan_all_games);
        waitFor(() -> activity.gameList.entries[0] != alpha);
        assertEquals(cover.getPath(), activity.gameList.entries[0].getCoverPath());
    }

    @Test
    public void startingWithoutBiosPromptsAndImportsOne() throws Exception {
        MainActivity activity = start(4);
        row(activity, 0).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Missing BIOS Image", title(prompt));
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(prompt, DialogInterface.BUTTON_POSITIVE);
        Intent asked = answer(activity, 3, pick(bios()));
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        File copied = new File(NativeLibrary.getDataDirectory(), "bios/SCPH-10000_BIOS_V1_JAP_100.bin");
        assertEquals(4 * 1024 * 1024, copied.length());
        row(activity, 0).performClick();
        assertEquals("xyz.calvevia.android.EmulationActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startingOffersResumeSaveElseBootsAtOnce() throws Exception {
        MainActivity activity = start(4);
        NativeLibrary.importBIOS(activity, Uri.fromFile(bios()));
        GameListEntry alpha = activity.gameList.entries[0];
        activity.showResumeDialog(alpha);
        Intent boot = shadowOf(activity).getNextStartedActivity();
        assertEquals("xyz.calvevia.android.EmulationActivity", boot.getComponent().getClassName());
        assertEquals(alpha.getPath(), boot.getStringExtra("bootPath"));
        assertFalse(boot.hasExtra("saveStatePath"));

        File save = new File(NativeLibrary.getSaveStatePath(alpha.getSerial(), alpha.getCRC(), -1));
        save.getParentFile().mkdirs();
        Files.write(save.toPath(), new byte[10]);
        activity.showResumeDialog(alpha);
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        click(offer, DialogInterface.BUTTON_POSITIVE);
        assertEquals(save.getPath(), shadowOf(activity).getNextStartedActivity().getStringExtra("saveStatePath"));

        activity.showResumeDialog(alpha);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(save.exists());
        assertFalse(shadowOf(activity).getNextStartedActivity().hasExtra("saveStatePath"));
    }

    @Test
    public void drawerItemsShowPagesVersionAndBackground() throws Exception {
        MainActivity activity = start(4);
        drawer(activity, R.id.action_show_faq);
        assertEquals("file:///android_asset/faq.html", shadowOf(page(ShadowAlertDialog.getLatestAlertDialog())).getLastLoadedUrl());
        drawer(activity, R.id.action_third_party_notices);
        assertEquals("file:///android_asset/3rdparty.html", shadowOf(page(ShadowAlertDialog.getLatestAlertDialog())).getLastLoadedUrl());

        drawer(activity, R.id.action_show_version);
        AlertDialog version = ShadowAlertDialog.getLatestAlertDialog();
        String message = String.valueOf(shadowOf(version).getMessage());
        assertTrue(message, message.endsWith("Native Version:\n" + NativeLibrary.getFullScmVersion()));
        click(version, DialogInterface.BUTTON_NEUTRAL);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(message, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        drawer(activity, R.id.action_change_background);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        answer(activity, 9, pick(image("wall.png")));
        File background = new File(activity.getBackgroundPath());
        assertTrue(background.isFile());
        assertNotNull(activity.drawerLayout.getBackground());
        drawer(activity, R.id.action_change_background);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(background.exists());
        assertNull(activity.drawerLayout.getBackground());
    }

    @Test
    public void transferKeepsWidescreenAndNoInterlacingPatchesInTheirOwnCategories() throws Exception {
        File data = temp.newFolder("data");
        for (String folder : new String[] {"cheats", "cheats_ni", "cheats_ws"}) {
            new File(data, folder).mkdir();
            Files.write(new File(data, folder + "/0A1B2C3D.pnach").toPath(), new byte[5]);
        }
        DataImporter.FileScanner export = new DataImporter.FileScanner();
        export.scanDirectory(data.getPath(), "");
        DataImporter.DocumentTreeScanner imports = new DataImporter.DocumentTreeScanner(RuntimeEnvironment.getApplication(), null);
        imports.scanDocuments(DocumentFile.fromFile(data), "");
        for (int i = 1; i <= 3; i++) {
            assertEquals(1, export.buckets[i].size());
            assertEquals(1, imports.buckets[i].size());
        }
    }

    @Test
    public void propertiesOfAGameWithAnUnreadableSettingsFileOpenAndSaySo() throws Exception {
        NativeLibrary.initializeOnce(RuntimeEnvironment.getApplication(), false);
        NativeLibrary.refreshGameList(true, false, new AndroidProgressCallback(Robolectric.buildActivity(Activity.class).get()));
        String iso = new File(games, "Alpha.iso").getPath();
        Files.write(new File(NativeLibrary.getGameSettingsPath(NativeLibrary.getGameListEntry(iso).getCRC())).toPath(), "[Pad1\n".getBytes());
        GamePropertiesActivity activity = Robolectric.buildActivity(GamePropertiesActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), GamePropertiesActivity.class).putExtra("path", iso)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals("Failed to parse the game settings file.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shortcutOfAGameWithoutCoverGetsItsTitleCover() {
        GameListEntry entry = new GameListEntry(0, 0, new File(games, "Alpha.iso").getPath(), null, "Alpha", 0, 0, 0, 0, 0, 0, null);
        assertEquals(Icon.TYPE_BITMAP, entry.getIconForLauncher(RuntimeEnvironment.getApplication()).getType());
    }
}
