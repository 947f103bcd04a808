/*
 * Runs data export and import through the transfer dialog's button listeners, handing back a
 * temporary folder served by FolderDocumentsProvider as if the folder picker had returned it.
 * pickFolder presses a button, checks the folder request and feeds the tree URI back to the
 * activity; the category list it opens is then read, unticked and confirmed, and the copy runs in
 * the background while await polls the main looper. The static write and await helpers are shared
 * with the achievements and cover tests. The last test calls the two scanners directly to check
 * how they sort patch folders into categories.
 */
package app.listeners;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import xyz.calvevia.android.MainActivity;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.R;

/**
 * Data export and import from the drawer's transfer dialog, into and out of a picked folder. The
 * drawer sits behind the licence gate: the dialog's buttons and the picked folder's result run on
 * the launcher refused at the gate.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTransferTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private MainActivity activity;
    private File data;
    private File folder;

    @Before
    public void setUp() throws Exception {
        // The core stand-in keeps the first context it gets; each test has a new application.
        java.lang.reflect.Field context = NativeLibrary.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(null, null);
        // The activity is only created; the tests drive its listeners and results by hand.
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        NativeLibrary.initializeOnce(activity, false);
        data = new File(NativeLibrary.getDataDirectory());
        folder = temp.newFolder("picked");
    }

    /**
     * Creates parent folders and writes size bytes that all equal fill, so a copy can be told
     * apart from an existing file by length and content.
     */
    static void write(File file, int size, int fill) throws Exception {
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        java.util.Arrays.fill(bytes, (byte) fill);
        Files.write(file.toPath(), bytes);
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
     * round so results posted by background work run. A last idle and assert fail the test if the
     * condition never held.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the overwrite question, which comes after the progress dialog. */
    private static AlertDialog awaitQuestion(AlertDialog before) throws InterruptedException {
        // ProgressDialog is itself an AlertDialog, so it is skipped along with the dialog already
        // answered; what remains is the next question.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses which of the transfer dialog's buttons (import or export) and hands the picked folder back. */
    private void pickFolder(int which, int requestCode) {
        // The positive button goes to an OptionDialogListener and any other to a
        // DialogButtonListener; onClick gets no dialog, only the button.
        DialogInterface.OnClickListener button = which == DialogInterface.BUTTON_POSITIVE ? new OptionDialogListener(activity, 0) : new DialogButtonListener(activity, 1);
        button.onClick(null, which);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        // Import asks with request code 10 and export with 11, as the callers pass.
        assertEquals(requestCode, pick.requestCode);
        Uri tree = FolderDocumentsProvider.install(folder);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree));
        // Idles so the result handler's scan and list dialog run before the caller reads the
        // latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> choices(AlertDialog dialog) {
        List<String> rows = new ArrayList<>();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(list.getAdapter().getItem(i).toString());
        return rows;
    }

    /**
     * Rows start ticked, so one click on a row leaves its category out of the copy.
     */
    private static void untick(AlertDialog dialog, int row) {
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    @Test
    public void exportCopiesTheTickedCategoriesIntoThePickedFolder() throws Exception {
        write(new File(data, "memcards/Mcd001.ps2"), 3 * 1024 * 1024, 1);
        write(new File(data, "sstates/SLUS-20312 (0A1B2C3D).01.p2s"), 1024, 2);
        // A file outside any category folder does not get a row, leaving two rows.
        write(new File(data, "notes.txt"), 10, 3);

        pickFolder(DialogInterface.BUTTON_NEGATIVE, 11);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> rows = choices(dialog);
        assertEquals(2, rows.size());
        // The 3 MiB card file gives 3.0 as the size in the summary.
        assertEquals(activity.getString(R.string.data_importer_file_summary, "Memory Cards", 1, 3.0f), rows.get(0));
        assertTrue(rows.get(1).startsWith("Save States: 1 files"));

        untick(dialog, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File exported = new File(folder, "memcards/Mcd001.ps2");
        // The copy runs in the background, so the test polls until the whole 3 MiB has arrived.
        await(() -> exported.length() == 3 * 1024 * 1024);
        assertArrayEquals(Files.readAllBytes(new File(data, "memcards/Mcd001.ps2").toPath()), Files.readAllBytes(exported.toPath()));
        // The unticked save-state category does not even get a folder.
        assertFalse(new File(folder, "sstates").exists());
    }

    @Test
    public void exportStopsWithAMessageWhenAFileCannotBeCreated() throws Exception {
        write(new File(data, "memcards/Mcd001.ps2"), 2048, 1);
        // A file where the category's folder would go.
        write(new File(folder, "memcards"), 10, 0);
        pickFolder(DialogInterface.BUTTON_NEGATIVE, 11);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test waits until every dialog has closed before it checks the toast.
        await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertEquals("Failed to export 'Mcd001.ps2'. Export cancelled.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importCopiesTheTickedCategoriesAndAsksBeforeOverwriting() throws Exception {
        write(new File(folder, "bios/ps2.bin"), 4096, 8);
        write(new File(folder, "memcards/Mcd001.ps2"), 2048, 7);
        write(new File(folder, "sstates/A.01.p2s"), 100, 9);
        write(new File(folder, "music/song.mp3"), 100, 1);
        // Existing 512-byte BIOS and card files make the import ask before it overwrites either
        // one; the music folder gives no row.
        write(new File(data, "bios/ps2.bin"), 512, 0);
        write(new File(data, "memcards/Mcd001.ps2"), 512, 0);

        pickFolder(DialogInterface.BUTTON_POSITIVE, 10);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> rows = choices(dialog);
        assertEquals(3, rows.size());
        assertTrue(rows.get(0).startsWith("BIOS Images: 1 files"));
        assertTrue(rows.get(1).startsWith("Memory Cards: 1 files"));
        assertTrue(rows.get(2).startsWith("Save States: 1 files"));

        untick(dialog, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog question = awaitQuestion(dialog);
        assertEquals(activity.getString(R.string.data_importer_overwrite_message, "bios/ps2.bin"),
            ((TextView) question.findViewById(R.id.message)).getText().toString());
        // Declining keeps the 512-byte BIOS; the card question follows, and accepting it copies
        // the 2048-byte card.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        question = awaitQuestion(question);
        assertEquals(activity.getString(R.string.data_importer_overwrite_message, "memcards/Mcd001.ps2"),
            ((TextView) question.findViewById(R.id.message)).getText().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File card = new File(data, "memcards/Mcd001.ps2");
        await(() -> card.length() == 2048);
        assertArrayEquals(Files.readAllBytes(new File(folder, "memcards/Mcd001.ps2").toPath()), Files.readAllBytes(card.toPath()));
        assertEquals(512, new File(data, "bios/ps2.bin").length());
        assertFalse(new File(data, "sstates/A.01.p2s").exists());
    }

    @Test
    public void importStopsWithAMessageWhenAFileCannotBeRead() throws Exception {
        write(new File(folder, "memcards/Mcd001.ps2"), 2048, 7);
        pickFolder(DialogInterface.BUTTON_POSITIVE, 10);
        // Deleting the file after the scan makes the provider's openFile throw
        // FileNotFoundException when the copy tries to read it.
        assertTrue(new File(folder, "memcards/Mcd001.ps2").delete());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertEquals("Failed to copy 'Mcd001.ps2'. Import cancelled.", ShadowToast.getTextOfLatestToast());
        // Nothing is left in the data folder for the file that failed.
        assertFalse(new File(data, "memcards/Mcd001.ps2").exists());
    }

    @Test
    public void importOfAFolderWithNothingCompatibleOnlySaysSo() throws Exception {
        write(new File(folder, "music/song.mp3"), 100, 1);
        // A text file inside a category folder and an unknown folder give no rows, so only the
        // toast appears and no list is shown.
        write(new File(folder, "memcards/readme.txt"), 100, 1);

        pickFolder(DialogInterface.BUTTON_POSITIVE, 10);
        assertEquals(activity.getString(R.string.data_importer_no_compatible_files_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void transferKeepsWidescreenAndNoInterlacingPatchesInTheirOwnCategories() throws Exception {
        File tree = temp.newFolder("tree");
        for (String name : new String[] {"cheats", "cheats_ni", "cheats_ws"}) {
            new File(tree, name).mkdir();
            Files.write(new File(tree, name + "/0A1B2C3D.pnach").toPath(), new byte[5]);
        }
        // The plain file scanner serves export and the document tree scanner serves import; both
        // must place the three patch folders in buckets 1, 2 and 3, one file each.
        DataImporter.FileScanner export = new DataImporter.FileScanner();
        export.scanDirectory(tree.getPath(), "");
        DataImporter.DocumentTreeScanner imports = new DataImporter.DocumentTreeScanner(activity, null);
        imports.scanDocuments(DocumentFile.fromFile(tree), "");
        for (int i = 1; i <= 3; i++) {
            assertEquals(1, export.buckets[i].size());
            assertEquals(1, imports.buckets[i].size());
        }
    }
}
