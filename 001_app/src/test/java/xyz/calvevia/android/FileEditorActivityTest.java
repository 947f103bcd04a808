/*
 * Drives the file editor under Robolectric, starting it with an intent whose data is a file Uri.
 * The tests check that it shows the file's text and writes the edited text back when the first
 * child of the text field's parent is clicked. On back with unsaved edits it shows a yes/no
 * dialog. Each test works in a JUnit temporary folder, and the main looper must be idled after
 * back and after each dialog button so that posted work runs before the assertions.
 */
package xyz.calvevia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The file editor that the patches menu opens on a game's pnach file. */
@RunWith(RobolectricTestRunner.class)
public class FileEditorActivityTest {
    /**
     * Each test gets a new empty folder, which is deleted afterwards, so no pnach file carries
     * over between tests.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The whole file is decoded as UTF-8 so it can be compared with the editor's text character
     * for character.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void loadsSavesAndAsksBeforeLeavingUnsaved() throws Exception {
        File file = temp.newFile("0A1B2C3D.pnach");
        Files.write(file.toPath(), "[Max HP]\npatch=1,EE,00100000,word,0000FFFF\n".getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileEditorActivity.class).setData(Uri.fromFile(file));
        // setup() runs create, start and resume, so the file is already loaded into editText when
        // the first assertion runs.
        FileEditorActivity activity = Robolectric.buildActivity(FileEditorActivity.class, intent).setup().get();
        assertEquals(read(file), activity.editText.getText().toString());

        activity.editText.setText("[Max MP]\npatch=1,EE,00100004,word,000003E7\n");
        ((LinearLayout) activity.editText.getParent()).getChildAt(0).performClick();
        assertEquals("[Max MP]\npatch=1,EE,00100004,word,000003E7\n", read(file));

        // Leaving with changes asks first; no leaves the file as it was saved.
        activity.editText.setText("changed");
        activity.onBackPressed();
        // Back only posts the dialog, so the looper has to run before the activity can be checked
        // or the dialog fetched.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        // No finishes without writing, so the file still holds the text saved by the click above.
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("[Max MP]\npatch=1,EE,00100004,word,000003E7\n", read(file));

        // Yes saves, then leaves.
        activity = Robolectric.buildActivity(FileEditorActivity.class, intent).setup().get();
        activity.editText.setText("changed again");
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("changed again", read(file));
    }

    @Test
    public void aFileNotYetThereOpensEmptyAndIsMadeOnSave() throws Exception {
        // Neither the file nor its cheats folder exists yet, so saving must create the folder as
        // well as the file.
        File file = new File(temp.getRoot(), "cheats/0A1B2C3D.pnach");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileEditorActivity.class).setData(Uri.fromFile(file));
        FileEditorActivity activity = Robolectric.buildActivity(FileEditorActivity.class, intent).setup().get();
        // A missing file does not close the editor; it opens with an empty text field.
        assertFalse(activity.isFinishing());
        assertEquals("", activity.editText.getText().toString());
        activity.editText.setText("[Max HP]\n");
        ((LinearLayout) activity.editText.getParent()).getChildAt(0).performClick();
        assertEquals("[Max HP]\n", read(file));
    }
}
