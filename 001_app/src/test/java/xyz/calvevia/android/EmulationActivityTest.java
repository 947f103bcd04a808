/*
 * Exercises the emulation screen under Robolectric in a 1280×720 landscape configuration. Without
 * a licence onCreate starts activation and finishes, so most tests use behindGate to fill in the
 * preferences, surface view and touchscreen controller onCreate would have set, then drive the
 * lifecycle on. boot starts an EmulationThread on a fake disc and polls until game info appears.
 * Results are read back through NativeLibrary: save states are zip files whose state.txt is
 * searched for pad inputs, patch lines and a frame count. tearDown shuts the VM down and joins the
 * thread so each test starts without a running emulation.
 */
package xyz.calvevia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import app.listeners.EmulationThread;

/**
 * The emulation screen. Without a licence its onCreate stops at the gate, so the jobs behind it
 * run on that refused activity, given the views and settings its onCreate would have made.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class EmulationActivityTest {
    /**
     * A fake disc written fresh for each test under roms in the data directory.
     */
    private File iso;
    /**
     * Kept so tearDown can join it; it stays null in tests that never boot.
     */
    private EmulationThread thread;

    @Before
    public void setUp() throws Exception {
        NativeLibrary.initializeOnce(RuntimeEnvironment.getApplication(), false);
        iso = new File(NativeLibrary.getDataDirectory(), "roms/Alpha.iso");
        iso.getParentFile().mkdirs();
        // The boot entry written here names the executable the booted game reports as serial
        // SLUS-20946, which later tests use to find save-state paths.
        MainActivityTest.writeIso(iso, "cdrom0:\\SLUS_209.46;1");
    }

    @After
    public void tearDown() throws Exception {
        // Shutting down first lets the emulation loop end, so the bounded join below can return
        // before its 5-second limit.
        NativeLibrary.shutdownVM();
        if (thread != null)
            thread.join(5000);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, idling the main looper and then sleeping 10 ms each round, so
        // work the emulation thread posts to the main thread can run; about 5 seconds in all.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more so a condition still false after the last round fails with "timed
        // out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Started and refused at the gate, then given the parts that run alone behind it. */
    static EmulationActivity behindGate(File game) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmulationActivity.class).putExtra("bootPath", game.getPath());
        // Only create runs here, and it is refused at the gate; the fields below are set before
        // start, resume and visible so those later callbacks find them.
        ActivityController<EmulationActivity> controller = Robolectric.buildActivity(EmulationActivity.class, intent).create();
        EmulationActivity activity = controller.get();
        activity.preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        activity.surfaceView = new EmulationSurfaceView(activity, null);
        activity.touchscreenController = new TouchscreenController(activity);
        // The touchscreen controller becomes the whole content view, so touches dispatched to it
        // reach its buttons.
        activity.setContentView(activity.touchscreenController);
        controller.start().resume().visible();
        return activity;
    }

    static EmulationThread boot(EmulationActivity activity, File game) throws InterruptedException {
        // Boots the given path on its own thread with null as the third argument; the test
        // continues once getGameInfo is non-null, meaning the game is loaded.
        EmulationThread thread = new EmulationThread(activity, game.getPath(), null);
        thread.start();
        waitFor(() -> NativeLibrary.getGameInfo() != null);
        return thread;
    }

    static String state(int slot) throws Exception {
        app.listeners.GameInfo game = NativeLibrary.getGameInfo();
        // The save-state path depends on the running game's serial, crc and slot, so this reads
        // the state of the game booted last.
        try (ZipFile zip = new ZipFile(NativeLibrary.getSaveStatePath(game.serial, game.crc, slot))) {
            return new String(zip.getInputStream(zip.getEntry("state.txt")).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static long frames(int slot) throws Exception {
        // Takes the fourth line of state.txt and parses its second tab-separated field; a line
        // whose second field is 120 gives 120.
        return Long.parseLong(state(slot).split("\n")[3].split("\t")[1]);
    }

    private static PreferenceFragmentCompat menuPage(EmulationActivity activity) {
        // Opening the pause menu also pauses the VM, as the tests assert; idling lets the dialog
        // fragment commit before it is looked up by tag.
        activity.openPauseMenu();
        shadowOf(Looper.getMainLooper()).idle();
        EmulationActivity.MenuDialogFragment menu = (EmulationActivity.MenuDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MenuDialogFragment");
        // The menu's pages live in its child fragment manager inside menu_content, not in the
        // activity's manager.
        return (PreferenceFragmentCompat) menu.getChildFragmentManager().findFragmentById(R.id.menu_content);
    }

    private static AlertDialog dialog() {
        // Idles first so a dialog shown by the last click is the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pickItem(AlertDialog dialog, int which) {
        // Clicks the row at position which with a null view and which as its id, then idles so the
        // chosen action runs.
        dialog.getListView().performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the event is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void withoutLicenceTheGateOpensActivationAndFinishes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmulationActivity.class).putExtra("bootPath", iso.getPath());
        EmulationActivity activity = Robolectric.buildActivity(EmulationActivity.class, intent).create().get();
        // Without a licence the gate starts the activation screen and finishes, before any thread
        // is created.
        assertEquals("com.albeto.highsystem.ActivationActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNull(activity.emulationThread);
        assertFalse(NativeLibrary.hasEmulationThread());
    }

    @Test
    public void recreatedWithItsDialogsOpenItStartsWithoutThem() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmulationActivity.class).putExtra("bootPath", iso.getPath());
        // setup() runs the whole lifecycle, so this activity has also passed through the refusing
        // gate.
        ActivityController<EmulationActivity> controller = Robolectric.buildActivity(EmulationActivity.class, intent).setup();
        new SaveStateGridFragment(Collections.emptyList(), "Load State").show(controller.get().getSupportFragmentManager(), "SaveStateGridFragment");
        new app.listeners.AchievementListFragment(new Achievement[0]).show(controller.get().getSupportFragmentManager(), "fragment_achievement_list");
        // Idled so both dialogs are committed and would be saved with the activity's state.
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        // After recreate no fragment is restored, so neither dialog reopens.
        assertTrue(controller.get().getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void menuPausesAndSavesAndLoadsStateSlots() throws Exception {
        EmulationActivity activity = behindGate(iso);
        thread = boot(activity, iso);
        assertEquals("SLUS-20946", NativeLibrary.getGameInfo().serial);
        assertTrue(NativeLibrary.hasEmulationThread());

        PreferenceFragmentCompat main = menuPage(activity);
        assertTrue(NativeLibrary.isVMPaused());
        main.findPreference("save_state").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SaveStateGridFragment grid = (SaveStateGridFragment) activity.getSupportFragmentManager().findFragmentByTag("SaveStateGridFragment");
        // Measured and laid out by hand at 800×800 so the grid creates a view holder for position
        // 3.
        grid.gridView.measure(800, 800);
        grid.gridView.layout(0, 0, 800, 800);
        grid.gridView.findViewHolderForAdapterPosition(3).itemView.performClick();
        File slot3 = new File(NativeLibrary.getSaveStatePath("SLUS-20946", NativeLibrary.getGameInfo().crc, 3));
        assertTrue(slot3.isFile());
        assertNotNull(NativeLibrary.readSaveStateScreenshot(slot3.getPath()));
        // Saving from the grid closes the menu and resumes the VM.
        assertFalse(NativeLibrary.isVMPaused());

        // Frames run on; loading slot 3 takes the machine back to the frame it was saved at.
        Thread.sleep(300);
        main = menuPage(activity);
        // Saved about 300 ms after slot 3, so its frame count must exceed slot 3's by more than 5.
        NativeLibrary.saveStateSlot(4);
        long before = frames(4);
        assertTrue(before > frames(3) + 5);
        main.findPreference("load_state").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        grid = (SaveStateGridFragment) activity.getSupportFragmentManager().findFragmentByTag("SaveStateGridFragment");
        // Slot 5 holds no state, so choosing it returns false and the VM stays paused; slot 3 does
        // load and returns true.
        assertFalse(grid.selectionListener.onSaveStateChosen(grid.saveStates.get(5)));
        assertTrue(NativeLibrary.isVMPaused());
        assertTrue(grid.selectionListener.onSaveStateChosen(grid.saveStates.get(3)));
        // Paused right after the load so the new slot-4 save records a frame near slot 3's, below
        // the earlier count.
        NativeLibrary.pauseVM(true);
        NativeLibrary.saveStateSlot(4);
        assertTrue(frames(4) < before);

        menuPage(activity).findPreference("exit").performClick();
        thread.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        // Exit ends the emulation thread; idling lets its main-thread cleanup run before the
        // check.
        assertFalse(NativeLibrary.hasEmulationThread());
    }

    @Test
    public void patchesMenuAddsEditsTogglesAndClears() throws Exception {
        EmulationActivity activity = behindGate(iso);
        thread = boot(activity, iso);
        File pnach = NativeLibrary.getPnachPath(NativeLibrary.getGameInfo().crc).toFile();

        menuPage(activity).findPreference("patches").performClick();
        // Accepting the first dialog opens a list whose item 0 shows the add-patch fragment.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pickItem(dialog(), 0);
        Fragment add = activity.getSupportFragmentManager().findFragmentByTag("fragment_add_patch_code");
        ((android.widget.EditText) add.getView().findViewById(R.id.code_name)).setText("Max HP");
        ((android.widget.EditText) add.getView().findViewById(R.id.code_body)).setText("patch=1,EE,00100000,word,0000FFFF");
        add.getView().findViewById(R.id.add).performClick();
        // Adding writes a section of the name in brackets followed by the patch line, each ending
        // in a newline.
        assertEquals("[Max HP]\npatch=1,EE,00100000,word,0000FFFF\n", new String(Files.readAllBytes(pnach.toPath()), StandardCharsets.UTF_8));
        // A body that is not a pnach line is refused.
        assertFalse(NativeLibrary.addPatch("Broken", "not a pnach line"));

        activity.showPatchesMenu();
        // Item 1 opens FileEditorActivity on the game's pnach file.
        pickItem(dialog(), 1);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(Uri.fromFile(pnach), editor.getData());

        activity.showPatchesMenu();
        // Item 3 turns cheats on both in shared preferences and in settings.ini, and the next save
        // state lists the added patch as loaded.
        pickItem(dialog(), 3);
        assertTrue(activity.preferences.getBoolean("EmuCore/EnableCheats", false));
        assertTrue(new String(Files.readAllBytes(new File(NativeLibrary.getDataDirectory(), "inis/settings.ini").toPath())).contains("EnableCheats = true"));
        NativeLibrary.saveStateSlot(1);
        assertTrue(state(1).contains("patch\tpatch=1,EE,00100000,word,0000FFFF"));

        activity.showPatchesMenu();
        // Item 2 then a confirming click deletes the pnach file and resumes the VM.
        pickItem(dialog(), 2);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pnach.exists());
        assertFalse(NativeLibrary.isVMPaused());
    }

    @Test
    public void layoutEditorMovesScalesSetsOpacityAndResets() throws Exception {
        // Never boots; the editor runs on the refused activity alone.
        EmulationActivity activity = behindGate(iso);
        TouchscreenController controller = activity.touchscreenController;
        // Committed before the editor opens so the digital layout, which has a cross button, is
        // the one edited.
        activity.preferences.edit().putString("TouchscreenController/View", "digital").commit();
        menuPage(activity).findPreference("edit_touchscreen_layout").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View cross = controller.findViewById(R.id.controller_button_cross);
        // Both keys depend on the layout name, the button and the controller's current
        // orientation.
        String xKey = TouchscreenController.xTranslationKey("digital", "CrossButton", controller.orientation);
        String scaleKey = TouchscreenController.scaleKey("digital", "CrossButton", controller.orientation);

        // Edit mode 2 is the mode entered from the menu item; closing the editor below returns it
        // to 1.
        assertEquals(2, controller.editMode);
        controller.editOverlay.findViewById(R.id.options).performClick();
        pickItem(dialog(), 0);
        // The opacity dialog's SeekBar is the first child of its custom container; progress 40 is
        // stored as 40 and applied as alpha 0.4.
        SeekBar bar = (SeekBar) ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        bar.setProgress(40);
        assertEquals(40, activity.preferences.getInt("TouchscreenController/Opacity", 0));
        assertEquals(0.4f, controller.getAlpha(), 0.001f);

        // A point 24 px inside the cross button's corner, so the drag grabs that button.
        float x = cross.getX() + 24, y = cross.getY() + 24;
        touch(controller, MotionEvent.ACTION_DOWN, x, y);
        touch(controller, MotionEvent.ACTION_MOVE, x - 100, y);
        touch(controller, MotionEvent.ACTION_UP, x - 100, y);
        // Dragging 100 px left stores an x translation of −100.
        assertEquals(-100f, activity.preferences.getFloat(xKey, 0), 0.001f);

        controller.editOverlay.findViewById(R.id.options).performClick();
        pickItem(dialog(), 3);
        // Item 3 switches dragging to scaling; pulling 100 px right and down from inside the
        // button scales it past 1.5.
        x = cross.getX() + 40;
        touch(controller, MotionEvent.ACTION_DOWN, x, y);
        touch(controller, MotionEvent.ACTION_MOVE, x + 100, y + 100);
        touch(controller, MotionEvent.ACTION_UP, x + 100, y + 100);
        assertTrue(activity.preferences.getFloat(scaleKey, 1) > 1.5f);

        controller.editOverlay.findViewById(R.id.options).performClick();
        pickItem(dialog(), 4);
        // Item 4 resets the layout: the translation key is removed and the button's scale returns
        // to 1.
        assertFalse(activity.preferences.contains(xKey));
        assertEquals(1f, cross.getScaleX(), 0.001f);

        assertTrue(NativeLibrary.isVMPaused());
        controller.editOverlay.findViewById(R.id.options).performClick();
        // Item 5 closes the editor, drops the overlay and resumes the VM.
        pickItem(dialog(), 5);
        assertNull(controller.editOverlay);
        assertEquals(1, controller.editMode);
        assertFalse(NativeLibrary.isVMPaused());
    }

    @Test
    public void touchscreenAndGamepadInputReachThePad() throws Exception {
        EmulationActivity activity = behindGate(iso);
        thread = boot(activity, iso);
        activity.preferences.edit().putString("TouchscreenController/View", "digital").commit();
        activity.updateTouchscreenController();
        TouchscreenController controller = activity.touchscreenController;
        shadowOf(Looper.getMainLooper()).idle();
        View cross = controller.findViewById(R.id.controller_button_cross);
        TouchscreenControllerDPadView dpad = controller.findViewById(R.id.controller_dpad);

        // Cross is bind 6 of pad 1; the d-pad's top third presses up (bind 0).
        touch(controller, MotionEvent.ACTION_DOWN, cross.getX() + 24, cross.getY() + 24);
        // Each save records held pad inputs as lines of pad/bind and value, read back with state.
        NativeLibrary.saveStateSlot(1);
        assertTrue(state(1).contains("input\t0/6\t1.0"));
        touch(controller, MotionEvent.ACTION_UP, cross.getX() + 24, cross.getY() + 24);
        touch(controller, MotionEvent.ACTION_DOWN, dpad.getX() + 72, dpad.getY() + 10);
        NativeLibrary.saveStateSlot(1);
        // Lifting the cross releases bind 6 before the d-pad touch presses up.
        assertFalse(state(1).contains("input\t0/6\t"));
        assertTrue(state(1).contains("input\t0/0\t1.0"));
        // A gesture the system cancels releases what it held.
        touch(controller, MotionEvent.ACTION_CANCEL, 0, 0);
        NativeLibrary.saveStateSlot(1);
        assertFalse(state(1).contains("input\t0/0\t"));

        // A toggle button stays pressed after its finger lifts, until pressed again.
        ((TouchscreenControllerButtonView) cross).setToggle(true);
        touch(controller, MotionEvent.ACTION_UP, 0, 0);
        // With toggle on, a tap leaves cross pressed after the finger lifts, and bind 0 stays
        // released.
        touch(controller, MotionEvent.ACTION_DOWN, cross.getX() + 24, cross.getY() + 24);
        touch(controller, MotionEvent.ACTION_UP, cross.getX() + 24, cross.getY() + 24);
        NativeLibrary.saveStateSlot(1);
        assertTrue(state(1).contains("input\t0/6\t1.0"));
        assertFalse(state(1).contains("input\t0/0\t"));

        // A gamepad's bound button and stick reach the pad too: Circle (bind 5) and left stick up (bind 18).
        ControllerSettingsTest.addPad(true);
        // Circle is bound to the pad's Button97, the key code KEYCODE_BUTTON_B sends; LUp is bound
        // to the negative side of axis 1.
        activity.preferences.edit().putStringSet("Pad1/Circle", Collections.singleton(ControllerSettingsTest.PAD + "/Button97"))
            .putString("Pad1/LUp", ControllerSettingsTest.PAD + "/-Axis1").commit();
        assertTrue(activity.dispatchKeyEvent(ControllerSettingsTest.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B)));
        long now = SystemClock.uptimeMillis();
        // A y of −0.5 on axis 1 lies on the bound negative side, so bind 18 reads 0.5.
        MotionEvent stick = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0, -0.5f, 0);
        stick.setSource(InputDevice.SOURCE_JOYSTICK);
        shadowOf(stick).setDevice(InputDevice.getDevice(ControllerSettingsTest.PAD_ID));
        assertTrue(activity.dispatchGenericMotionEvent(stick));
        NativeLibrary.saveStateSlot(1);
        assertTrue(state(1).contains("input\t0/5\t1.0"));
        assertTrue(state(1).contains("input\t0/18\t0.5"));

        // A layout without a d-pad drops the old one.
        activity.preferences.edit().putString("TouchscreenController/View", "none").commit();
        activity.updateTouchscreenController();
        // Switching to the layout named none clears the controller's dpad field.
        assertNull(controller.dpad);
    }

    @Test
    public void changeDiscKeepsTheDiscTheGateWouldRefuse() throws Exception {
        EmulationActivity activity = behindGate(iso);
        thread = boot(activity, iso);
        // Beta.iso is never written, and the running game's file path stays the first disc's.
        activity.onActivityResult(1, EmulationActivity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(iso.getParentFile(), "Beta.iso"))));
        assertEquals(iso.getPath(), NativeLibrary.getGameInfo().filePath);
    }

    @Test
    public void exitLeavesTheResumeSave() throws Exception {
        EmulationActivity activity = behindGate(iso);
        thread = boot(activity, iso);
        // Slot −1 is the resume save, which exists once the thread has ended after exit.
        File resume = new File(NativeLibrary.getSaveStatePath("SLUS-20946", NativeLibrary.getGameInfo().crc, -1));
        menuPage(activity).findPreference("exit").performClick();
        thread.join(5000);
        assertTrue(resume.isFile());
    }
}
