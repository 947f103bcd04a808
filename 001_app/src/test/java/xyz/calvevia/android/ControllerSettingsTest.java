/*
 * Drives the controller settings screen in Robolectric. The screen is a pager of preference pages:
 * a general page, the touchscreen, one page per pad port, USB ports and hotkeys. Bindings are
 * stored in the default shared preferences or, for a game with its own settings, in a
 * FilePreferenceStore file. Helpers open the activity, switch to a page and lay out its list so
 * its rows bind, and register a fake gamepad with the shadow InputManager. Another helper feeds
 * key events to the binding dialog that is showing. Tests then click preferences, answer the
 * dialogs that appear, and check the stored values and toasts, idling the main looper after each
 * step so posted dialog and fragment work has run.
 */
package xyz.calvevia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.listeners.ControllerBindingDialog;
import app.listeners.FilePreferenceStore;
import app.listeners.MacroButtonEditorSheet;

@RunWith(RobolectricTestRunner.class)
public class ControllerSettingsTest {
    /**
     * Device id of the fake pad, also put on every key event sent to it.
     */
    static final int PAD_ID = 7;
    /**
     * Descriptor that stored binding strings start with, as in "pad-descriptor/Button96".
     */
    static final String PAD = "pad-descriptor";

    ActivityController<ControllerSettingsActivity> controller;
    ControllerSettingsFragment settings;

    @Before
    public void setUp() {
        // NativeLibrary keeps a static context, which is cleared before initializeOnce runs
        // against this test's application.
        NativeLibrary.context = null;
        NativeLibrary.initializeOnce(RuntimeEnvironment.getApplication(), false);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds the settings activity through setup and takes the ControllerSettingsFragment in the
     * content view; tests that rebuild the activity or host the fragment elsewhere reassign
     * settings.
     */
    void open() {
        controller = Robolectric.buildActivity(ControllerSettingsActivity.class).setup();
        idle();
        settings = (ControllerSettingsFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @SuppressWarnings("unchecked")
    <T extends PreferenceFragmentCompat> T page(int position) {
        settings.viewPager.setCurrentItem(position, false);
        idle();
        T page = (T) settings.getChildFragmentManager().findFragmentByTag("f" + position);
        // Binding the rows runs onBindViewHolder, as showing them does.
        RecyclerView list = page.getListView();
        // Zero measure specs and a 20000-pixel-tall layout leave room for every row of the page to
        // be bound.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 20000);
        return page;
    }

    /**
     * Registers pad 7 as an external gamepad and joystick that reports the A, B and Start keys.
     * When withAxes is true it also gets six joystick axes ranging from -1 to 1, which automatic
     * mapping needs.
     */
    static InputDevice addPad(boolean withAxes) {
        InputDeviceBuilder builder = InputDeviceBuilder.newBuilder().setId(PAD_ID).setName("Pad").setDescriptor(PAD)
            .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).setExternal(true);
        if (withAxes)
            for (int axis : new int[] {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y})
                builder.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f);
        InputDevice device = builder.build();
        // Robolectric has no input device vibrators: the pad gets the system's.
        ReflectionHelpers.setField(device, "mVibratorManager", RuntimeEnvironment.getApplication().getSystemService(VibratorManager.class));
        ReflectionHelpers.setField(device, "mVibrator", RuntimeEnvironment.getApplication().getSystemService(Vibrator.class));
        InputManager inputManager = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        shadowOf(inputManager).addInputDevice(device);
        shadowOf(inputManager).addInputDeviceKeys(PAD_ID, new int[] {KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_START});
        return device;
    }

    static KeyEvent key(int action, int code) {
        long now = SystemClock.uptimeMillis();
        // The event carries the pad's id and the gamepad source, and the shadow attaches the
        // registered device so that code asking the event for its device finds the pad.
        KeyEvent event = new KeyEvent(now, now, action, code, 0, 0, PAD_ID, 0, 0, InputDevice.SOURCE_GAMEPAD);
        shadowOf(event).setDevice(InputDevice.getDevice(PAD_ID));
        return event;
    }

    /** Presses and releases a pad key on the binding dialog that is showing. */
    static void press(int code) {
        // Relies on the binding dialog being the latest one shown, and requires it to close once
        // the key is released.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ControllerBindingDialog);
        dialog.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, code));
        dialog.dispatchKeyEvent(key(KeyEvent.ACTION_UP, code));
        idle();
        assertFalse(dialog.isShowing());
    }

    static AlertDialog alert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void clickItem(Dialog dialog, int position) {
        // Dialogs come either from AndroidX or from the platform AlertDialog, so both kinds are
        // handled.
        ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : ((android.app.AlertDialog) dialog).getListView();
        // The row view passed to performItemClick is built from the adapter rather than taken from
        // the list.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void opensEveryPageAndRebuildsThePadPageForANewType() {
        open();
        // Seven pages by default, in this order: general, touchscreen, two pads, two USB ports and
        // hotkeys.
        assertEquals(7, settings.pagerAdapter.getItemCount());
        Class<?>[] pages = {ControllerSettingsFragment.ControllerFragment.class, ControllerSettingsFragment.TouchscreenFragment.class,
            ControllerSettingsFragment.PadFragment.class, ControllerSettingsFragment.PadFragment.class,
            ControllerSettingsFragment.UsbDeviceFragment.class, ControllerSettingsFragment.UsbDeviceFragment.class,
            ControllerSettingsFragment.HotkeyPreferenceFragment.class};
        for (int i = 0; i < pages.length; i++)
            assertEquals(pages[i], page(i).getClass());

        ControllerSettingsFragment.PadFragment pad = page(2);
        assertNotNull(pad.findPreference("Pad1/Cross"));
        assertTrue(pad.vibrationCategory.isVisible());
        ListPreference type = pad.findPreference("Pad1/Type");
        // The change listener runs first and rebuilds the bindings for the new type, and setValue
        // then stores the choice. A guitar has Green but no Cross, and its vibration section is
        // hidden.
        assertTrue(type.callChangeListener("Guitar"));
        type.setValue("Guitar");
        assertEquals("Guitar", prefs().getString("Pad1/Type", null));
        assertNotNull(pad.findPreference("Pad1/Green"));
        assertNull(pad.findPreference("Pad1/Cross"));
        assertFalse(pad.vibrationCategory.isVisible());

        // Type None hides both the bindings and automatic mapping; only the listener runs here, so
        // nothing is stored.
        type.callChangeListener("None");
        assertFalse(pad.bindingsCategory.isVisible());
        assertFalse(pad.automaticMappingPref.isVisible());
    }

    @Test
    public void multitapAddsThreePadPagesAfterTheActivityIsRebuilt() {
        open();
        ControllerSettingsFragment.ControllerFragment page = page(0);
        Preference multitap = page.findPreference("Pad/MultitapPort1");
        // Turning on multitap for port 1 recreates the activity, so the fragment reference taken
        // earlier is stale.
        multitap.performClick();
        idle();
        assertTrue(prefs().getBoolean("Pad/MultitapPort1", false));
        settings = (ControllerSettingsFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Port 1 now has three more pad pages, which makes ten, and the first tab is titled Port
        // 1A.
        assertEquals(10, settings.pagerAdapter.getItemCount());
        assertEquals("Port 1A", settings.tabTitles[0]);
        assertEquals(5, ((ControllerSettingsFragment.PadFragment) page(5)).port);
    }

    @Test
    public void bindsAKeyShowsItAndClearsIt() {
        addPad(false);
        open();
        ControllerSettingsFragment.PadFragment pad = page(2);
        InputBindingPreference cross = pad.findPreference("Pad1/Cross");
        cross.performClick();
        press(KeyEvent.KEYCODE_BUTTON_A);
        // The stored set holds the descriptor and Button96, the value of KEYCODE_BUTTON_A, while
        // the row shows the device name and id instead of the descriptor.
        assertEquals(Collections.singleton(PAD + "/Button96"), prefs().getStringSet("Pad1/Cross", null));
        assertEquals("Pad[7]/Button96", cross.valueView.getText().toString());

        // Set Other offers the pointer's inputs.
        cross.performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        // The neutral button opened the list of other inputs; item 0 is the pointer's left button,
        // and it replaces the pad binding instead of adding to it.
        clickItem(ShadowDialog.getLatestDialog(), 0);
        assertEquals(Collections.singleton("Pointer-0/LeftButton"), prefs().getStringSet("Pad1/Cross", null));

        // A long press lists the bindings; its Clear removes them.
        assertTrue(((android.view.View) cross.valueView.getParent().getParent()).performLongClick());
        // The neutral button of the bindings list is Clear. It removes the key entirely, and the
        // row falls back to No binding.
        click(alert(), DialogInterface.BUTTON_NEUTRAL);
        assertNull(prefs().getStringSet("Pad1/Cross", null));
        assertEquals("No binding", cross.valueView.getText().toString());

        // Clear bindings asks first, then empties every binding of the pad.
        pad.findPreference("Pad1/Circle").performClick();
        // Circle gets a real binding through the dialog, and a macro binding is written directly
        // so that Clear is shown to reach both kinds.
        press(KeyEvent.KEYCODE_BUTTON_B);
        prefs().edit().putStringSet("Pad1/Macro1", Collections.singleton(PAD + "/Button97")).commit();
        // Clear asks in an alert first; only the positive answer removes the keys, and the toast
        // names the port.
        pad.clearPref.performClick();
        idle();
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs().contains("Pad1/Circle") || prefs().contains("Pad1/Macro1"));
        assertEquals("Bindings cleared for port 1.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void usbPageFollowsDeviceTypeAndSubtype() {
        open();
        ControllerSettingsFragment.UsbDeviceFragment usb = page(4);
        assertNull(usb.findPreference("USB1/Pad_subtype"));
        ListPreference type = usb.findPreference("USB1/Type");
        // The subtype preference appears only once the type is Pad. Its default offers steering
        // keys but no L2.
        type.callChangeListener("Pad");
        type.setValue("Pad");
        ListPreference subtype = usb.findPreference("USB1/Pad_subtype");
        assertEquals(3, subtype.getEntries().length);
        assertNotNull(usb.findPreference("USB1/Pad_SteeringLeft"));
        assertNull(usb.findPreference("USB1/Pad_L2"));
        // Subtype 1 adds L2, and the same subtype preference object stays on the page instead of
        // being rebuilt.
        subtype.callChangeListener("1");
        subtype.setValue("1");
        assertNotNull(usb.findPreference("USB1/Pad_L2"));
        assertSame(subtype, usb.findPreference("USB1/Pad_subtype"));

        // Button104, the value of KEYCODE_BUTTON_L2, is written directly so that Clear has a USB
        // binding to remove.
        prefs().edit().putStringSet("USB1/Pad_L2", Collections.singleton(PAD + "/Button104")).commit();
        usb.clearBindingsPref.performClick();
        idle();
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs().contains("USB1/Pad_L2"));
        assertEquals("Bindings cleared for USB port 1.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void automaticMappingFillsBindingsFromTheDevice() {
        addPad(true);
        open();
        ControllerSettingsFragment.PadFragment pad = page(2);
        pad.automaticMappingPref.performClick();
        idle();
        // Item 0 of the device list is the fake pad, and the mapping stores plain strings rather
        // than sets.
        clickItem(alert(), 0);
        assertEquals(PAD + "/Button96", prefs().getString("Pad1/Cross", null));
        assertEquals(PAD + "/Button108", prefs().getString("Pad1/Start", null));
        // Axis numbers are Android's MotionEvent constants. Left stick up is the negative side of
        // AXIS_Y (1), right stick right is the positive side of AXIS_Z (11), and D-pad up is the
        // negative side of AXIS_HAT_Y (16).
        assertEquals(PAD + "/-Axis1", prefs().getString("Pad1/LUp", null));
        assertEquals(PAD + "/+Axis11", prefs().getString("Pad1/RRight", null));
        assertEquals(PAD + "/-Axis16", prefs().getString("Pad1/Up", null));
        // The pad declares only A, B and Start, and Triangle is left unset.
        assertFalse(prefs().contains("Pad1/Triangle"));
        // One vibrator drives both motors.
        assertEquals(PAD + "/Vibrator0", prefs().getString("Pad1/LargeMotor", null));
        assertEquals(PAD + "/Vibrator0", prefs().getString("Pad1/SmallMotor", null));
        assertEquals("Automatic mapping complete.", ShadowToast.getTextOfLatestToast());
        // The rebuilt rows read the single strings the mapper stored.
        assertEquals("Pad[7]/Button96", InputBindingPreference.summarizeBindings(settings.getContext(),
            ((InputBindingPreference) pad.findPreference("Pad1/Cross")).bindings));
    }

    @Test
    public void automaticMappingWithoutDevicesSaysSo() {
        open();
        ControllerSettingsFragment.PadFragment pad = page(2);
        pad.automaticMappingPref.performClick();
        idle();
        // With no pad the alert has no item list, and nothing is stored.
        assertNull(alert().getListView());
        assertFalse(prefs().contains("Pad1/Cross"));
    }

    @Test
    public void macroButtonStoresItsButtonsAndFrequency() {
        open();
        ControllerSettingsFragment.PadFragment pad = page(2);
        InputBindingPreference macro = pad.findPreference("Pad1/Macro1");
        macro.performClick();
        idle();
        MacroButtonEditorSheet sheet = (MacroButtonEditorSheet) pad.getChildFragmentManager().findFragmentByTag("EditMacroButtonFragment");
        sheet.getView().findViewById(R.id.macro_binds_row).performClick();
        idle();
        AlertDialog binds = alert();
        // Items 4 and 5 of the multi-choice list are Triangle and Circle, and the stored value
        // joins their names with " & ".
        clickItem(binds, 4);
        clickItem(binds, 5);
        click(binds, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Triangle & Circle", prefs().getString("Pad1/Macro1Binds", null));
        sheet.getView().findViewById(R.id.macro_frequency_increase).performClick();
        sheet.getView().findViewById(R.id.macro_frequency_increase).performClick();
        sheet.getView().findViewById(R.id.macro_frequency_decrease).performClick();
        sheet.getView().findViewById(R.id.macro_pressure_decrease).performClick();
        // Frequency goes up twice and down once, ending at 1, and one step down in pressure leaves
        // 0.99.
        assertEquals(1, prefs().getInt("Pad1/Macro1Frequency", 0));
        assertEquals(0.99f, prefs().getFloat("Pad1/Macro1Pressure", 0), 0.0001f);
        sheet.dismiss();
        idle();
        // Dismissing the sheet leaves the second macro's frequency unset or zero.
        assertEquals(0, prefs().getInt("Pad1/Macro2Frequency", 0));
    }

    @Test
    public void vibrationMotorsBindToADeviceVibrator() {
        open();
        ControllerSettingsFragment.PadFragment pad = page(2);
        InputBindingPreference large = pad.findPreference("Pad1/LargeMotor");
        assertNotNull(pad.findPreference("Pad1/SmallMotor"));
        large.performClick();
        // With no pad connected the click only shows a toast.
        assertEquals("No vibration motors were found on the connected controllers.", ShadowToast.getTextOfLatestToast());

        addPad(false);
        // Once the pad exists the list offers its vibrator. The large motor stores it as a plain
        // string, with the device name and id as the summary, and the small motor stays unbound.
        large.performClick();
        clickItem(alert(), 0);
        assertEquals(PAD + "/Vibrator0", prefs().getString("Pad1/LargeMotor", null));
        assertEquals("Pad[7]/Vibrator0", large.summary);
        assertFalse(prefs().contains("Pad1/SmallMotor"));
    }

    @Test
    public void touchscreenSettingsAreStoredUnderTheControllersKeys() {
        open();
        ControllerSettingsFragment.TouchscreenFragment page = page(1);
        ListPreference view = page.findPreference("TouchscreenController/View");
        view.setValue("digital");
        ((SeekBarPreference) page.findPreference("TouchscreenController/Opacity")).setValue(40);
        // Setting values on the touchscreen page writes them to the default preferences under the
        // TouchscreenController keys.
        assertEquals("digital", prefs().getString("TouchscreenController/View", null));
        assertEquals(40, prefs().getInt("TouchscreenController/Opacity", 0));
        // Without a running controller the layout editors stay off.
        assertFalse(page.findPreference("TouchscreenController/EditPositions").isEnabled());

        ControllerSettingsFragment.ControllerFragment first = page(0);
        // Once confirmed, Reset to defaults replaces the opacity of 40 with 75 and writes the
        // per-layout visibility and scale keys built by TouchscreenController.
        first.findPreference("Pad/ResetToDefaults").performClick();
        idle();
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(75, prefs().getInt("TouchscreenController/Opacity", 0));
        assertTrue(prefs().getBoolean(TouchscreenController.visibleKey("digital", "CrossButton", "Portrait"), false));
        assertFalse(prefs().getBoolean(TouchscreenController.visibleKey("digital", "QuickSave", "Landscape"), true));
        assertEquals(1.0f, prefs().getFloat(TouchscreenController.scaleKey("analog_sticks", "DPad", "Landscape"), 0), 0);
    }

    @Test
    public void bindingAHotkeyStoresIt() {
        addPad(false);
        open();
        PreferenceFragmentCompat hotkeys = page(6);
        InputBindingPreference quickSave = hotkeys.findPreference("Hotkeys/QuickSave");
        quickSave.performClick();
        // Start comes back as Button108, the value of KEYCODE_BUTTON_START, and is stored as a set
        // like the pad bindings.
        press(KeyEvent.KEYCODE_BUTTON_START);
        assertEquals(Collections.singleton(PAD + "/Button108"), prefs().getStringSet("Hotkeys/QuickSave", null));
    }

    @Test
    public void aGameWithItsOwnControllerSettingsBindsItsOwnHotkeys() throws Exception {
        addPad(false);
        File iso = new File(NativeLibrary.getDataDirectory(), "roms/Alpha.iso");
        iso.getParentFile().mkdirs();
        // The disc image gets a boot path, and behindGate gives an EmulationActivity for it.
        MainActivityTest.writeIso(iso, "cdrom0:\\SLUS_209.46;1");
        EmulationActivity activity = EmulationActivityTest.behindGate(iso);
        FilePreferenceStore game = new FilePreferenceStore(NativeLibrary.getGameSettingsPath(1));
        game.putBoolean("Pad/UseGameSettingsForController", true);
        // A store with Pad/UseGameSettingsForController set becomes the activity's active
        // settings, so the page opened from the pause menu writes to the game's file.
        activity.activeSettings = game;
        activity.openPauseMenu();
        idle();
        EmulationActivity.MenuDialogFragment menu = (EmulationActivity.MenuDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MenuDialogFragment");
        menu.showSettingsPage();
        // Here the settings fragment lives in the pause menu's content view, not in an activity of
        // its own.
        settings = (ControllerSettingsFragment) menu.getChildFragmentManager().findFragmentById(R.id.menu_content);
        PreferenceFragmentCompat hotkeys = page(6);
        hotkeys.findPreference("Hotkeys/QuickSave").performClick();
        press(KeyEvent.KEYCODE_BUTTON_START);
        assertEquals(Collections.singleton(PAD + "/Button108"), game.getStringSet("Hotkeys/QuickSave", null));
        // The binding lands only in the game's file, and the default preferences stay without it.
        assertFalse(prefs().contains("Hotkeys/QuickSave"));
    }

    @Test
    public void inputProfileIsSavedByNameAndLoadedBack() {
        prefs().edit().putStringSet("Pad1/Cross", new HashSet<>(Collections.singleton(PAD + "/Button96"))).commit();
        open();
        ControllerSettingsFragment.ControllerFragment page = page(0);
        page.findPreference("Pad/SaveInputProfile").performClick();
        idle();
        // Item 0 of the save list opens the name prompt; confirming it with an empty name only
        // shows a toast and saves nothing.
        clickItem(alert(), 0);
        AlertDialog name = alert();
        click(name, DialogInterface.BUTTON_POSITIVE);
        assertEquals("You must enter a profile name.", ShadowToast.getTextOfLatestToast());
        assertTrue(NativeLibrary.getInputProfileNames().isEmpty());

        page.findPreference("Pad/SaveInputProfile").performClick();
        idle();
        clickItem(alert(), 0);
        name = alert();
        // The first EditText in the dialog's view tree is taken as the name field.
        firstEdit(name.getWindow().getDecorView()).setText("Racing");
        click(name, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Input profile 'Racing' saved.", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("Racing"), NativeLibrary.getInputProfileNames());
        FilePreferenceStore profile = new FilePreferenceStore(NativeLibrary.getInputProfilePath("Racing"));
        assertEquals(Collections.singleton(PAD + "/Button96"), profile.getStringSet("Pad1/Cross", null));
        // The profile also records the pad type, DualShock2, although the test never set it.
        assertEquals("DualShock2", profile.getString("Pad1/Type", null));

        prefs().edit().remove("Pad1/Cross").putString("Pad1/Type", "Guitar").commit();
        page.findPreference("Pad/LoadInputProfile").performClick();
        idle();
        // Loading asks for confirmation before listing the profiles. Picking Racing restores the
        // binding and replaces the Guitar type set just before.
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        clickItem(alert(), 0);
        assertEquals("Input profile 'Racing' loaded.", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singleton(PAD + "/Button96"), prefs().getStringSet("Pad1/Cross", null));
        assertEquals("DualShock2", prefs().getString("Pad1/Type", null));
    }

    @Test
    public void aGameCanUseASavedProfile() throws Exception {
        File games = new File(NativeLibrary.getDataDirectory(), "games");
        games.mkdirs();
        File iso = new File(games, "Alpha.iso");
        MainActivityTest.writeIso(iso, "cdrom0:\\SLUS_209.46;1");
        prefs().edit().putStringSet("GameList/Paths", Collections.singleton(games.getPath())).commit();
        new FilePreferenceStore(NativeLibrary.getInputProfilePath("Racing")).putString("Pad1/Type", "Guitar");
        open();
        // The refresh scans the games path, so the entry and its CRC exist for the per-game
        // settings file.
        NativeLibrary.refreshGameList(true, false, new AndroidProgressCallback(controller.get()));
        GameListEntry entry = NativeLibrary.getGameListEntry(iso.getPath());
        GamePropertiesActivity properties = Robolectric.buildActivity(GamePropertiesActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), GamePropertiesActivity.class).putExtra("path", iso.getPath())).setup().get();
        idle();
        GameSettingsFragment game = (GameSettingsFragment) properties.getSupportFragmentManager().findFragmentById(R.id.settings);
        // Page 1 of the game settings pager holds the input profile choice.
        game.viewPager.setCurrentItem(1, false);
        idle();
        Preference profile = ((PreferenceFragmentCompat) game.getChildFragmentManager().findFragmentByTag("f1")).findPreference("Pad/InputProfileName");
        profile.performClick();
        idle();
        // Item 1 is Racing. Choosing item 0 later removes the key from the game's file.
        clickItem(alert(), 1);
        assertEquals("Racing", new FilePreferenceStore(NativeLibrary.getGameSettingsPath(entry.getCRC())).getString("Pad/InputProfileName", null));
        assertEquals("Racing", profile.getSummary().toString());
        profile.performClick();
        idle();
        clickItem(alert(), 0);
        assertFalse(new FilePreferenceStore(NativeLibrary.getGameSettingsPath(entry.getCRC())).contains("Pad/InputProfileName"));
    }

    /**
     * Depth-first search for the first EditText in a view tree; returns null when there is none.
     */
    static EditText firstEdit(android.view.View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText edit = firstEdit(((android.view.ViewGroup) view).getChildAt(i));
                if (edit != null)
                    return edit;
            }
        return null;
    }

    @Test
    public void fileStoreKeepsSectionsSetsAndBooleans() {
        File file = new File(NativeLibrary.getDataDirectory(), "test.ini");
        FilePreferenceStore store = new FilePreferenceStore(file.getPath());
        store.putStringSet("Pad1/Cross", new HashSet<>(java.util.Arrays.asList("a/Button1", "b/Button2")));
        store.putBoolean("Pad/MultitapPort1", true);
        store.putString("Pad1/Type", "Guitar");
        // Writing an empty string removes the key, as the reread shows.
        store.putString("Pad1/Type", "");
        // A second store on the same path sees every value written above, so those writes reached
        // the file.
        FilePreferenceStore reread = new FilePreferenceStore(file.getPath());
        assertEquals(new HashSet<>(java.util.Arrays.asList("a/Button1", "b/Button2")), reread.getStringSet("Pad1/Cross", null));
        assertTrue(reread.getBoolean("Pad/MultitapPort1", false));
        assertFalse(reread.contains("Pad1/Type"));
        // A single string reads back as a set of one.
        reread.putString("Pad2/Cross", "a/Button1");
        assertEquals(Collections.singleton("a/Button1"), reread.getStringSet("Pad2/Cross", null));
    }
}
