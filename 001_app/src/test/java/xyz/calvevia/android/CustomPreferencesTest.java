/*
 * Checks the rules of the custom preference widgets under Robolectric: each test builds a
 * preference, binds it to a themed screen through attach, drives its views, then reads back what
 * was written. Tests that call setPreferenceDataStore send writes to a file-backed store over
 * game.ini in the native data directory; the switch and radio tests use the default shared
 * preferences instead. setUp clears and reinitialises NativeLibrary first, because the store's
 * path is built from its data directory. The last test drives memory-card import through the
 * settings activity's tab at index 4 and checks both the toast and the copied file.
 */
package xyz.calvevia.android;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;

import app.listeners.FilePreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The custom preferences' rules; those with an unset state store into a settings file, as game settings do. */
@RunWith(RobolectricTestRunner.class)
public class CustomPreferencesTest {
    Context context;
    PreferenceScreen screen;
    SharedPreferences prefs;
    /**
     * Wraps game.ini in the native data directory; a test sees its writes here only after
     * installing it on the screen's PreferenceManager.
     */
    FilePreferenceStore store;

    @Before
    public void setUp() {
        NativeLibrary.context = null;
        NativeLibrary.initializeOnce(RuntimeEnvironment.getApplication(), false);
        // Themed with AppTheme so the attributes used by the widgets' layouts resolve when attach
        // inflates them.
        context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        screen = new PreferenceManager(context).createPreferenceScreen(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        store = new FilePreferenceStore(new File(NativeLibrary.getDataDirectory(), "game.ini").getPath());
    }

    <T extends Preference> PreferenceViewHolder attach(T preference, String key) {
        // The key is set before addPreference because the initial value is read from the data
        // store when the preference joins the hierarchy, as the spin-box test's seeded 2 shows.
        preference.setKey(key);
        screen.addPreference(preference);
        PreferenceViewHolder holder = PreferenceViewHolder.createInstanceForTests(
                LayoutInflater.from(context).inflate(preference.getLayoutResource(), null));
        preference.onBindViewHolder(holder);
        return holder;
    }

    /**
     * Each press is a DOWN then an UP touch at (0, 0) on the button view, so times = 3 sends six
     * events.
     */
    static void press(PreferenceViewHolder holder, int button, int times) {
        for (int i = 0; i < times; i++)
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
                holder.findViewById(button).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    public void intSpinBoxClampsStepsAndUncheckingUnsetsTheValue() {
        screen.getPreferenceManager().setPreferenceDataStore(store);
        // Seeded before attach so the bound view starts from 2 rather than the default.
        store.putInt("S/Int", 2);
        IntSpinBoxPreference spin = new IntSpinBoxPreference(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.minValue, "0").addAttribute(R.attr.maxValue, "3")
                .addAttribute(R.attr.stepValue, "2").addAttribute(R.attr.checkable, "true").build());
        PreferenceViewHolder holder = attach(spin, "S/Int");
        assertEquals("2", ((TextView) holder.findViewById(R.id.value)).getText().toString());
        // 2 plus step 2 gives 4, above maxValue 3, so the stored result is clamped to 3.
        press(holder, R.id.increase, 1);
        assertEquals(3, store.getInt("S/Int", 0));

        // Unchecking removes the key rather than storing a value, and the view then shows the
        // unset text with its step buttons disabled.
        holder.findViewById(R.id.checkbox).performClick();
        assertFalse(store.contains("S/Int"));
        assertEquals("Follow default", ((TextView) holder.findViewById(R.id.value)).getText().toString());
        assertFalse(holder.findViewById(R.id.increase).isEnabled());

        // A dependency that is turned off and on again leaves the steps off while nothing is set.
        spin.onDependencyChanged(screen, true);
        spin.onDependencyChanged(screen, false);
        assertFalse(holder.findViewById(R.id.increase).isEnabled());
    }

    @Test
    public void floatSpinBoxShowsScaledValueAndCheckingStoresTheDefault() {
        screen.getPreferenceManager().setPreferenceDataStore(store);
        PreferenceViewHolder holder = attach(new FloatSpinBoxPreference(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.maxValue, "2").addAttribute(R.attr.stepValue, "0.25")
                .addAttribute(R.attr.displayScale, "100").addAttribute(R.attr.format, "%.0f%%")
                .addAttribute(R.attr.checkable, "true").addAttribute(android.R.attr.defaultValue, "1.5").build()), "S/Float");
        // The key is absent from the store, so the checkbox starts unchecked even though a default
        // exists.
        assertFalse(((CheckBox) holder.findViewById(R.id.checkbox)).isChecked());
        holder.findViewById(R.id.checkbox).performClick();
        // Checking writes the defaultValue 1.5 into the store.
        assertEquals(1.5f, store.getFloat("S/Float", 0), 0);
        // Three steps of 0.25 from 1.5 give 1.75, 2.0 and 2.25, the last clamped to maxValue 2;
        // shown as 2 × 100 through "%.0f%%", that is "200%".
        press(holder, R.id.increase, 3);
        assertEquals("200%", ((TextView) holder.findViewById(R.id.value)).getText().toString());
        assertEquals(2f, store.getFloat("S/Float", 0), 0);
    }

    @Test
    public void triStateStoresFalseTrueOrNothing() {
        screen.getPreferenceManager().setPreferenceDataStore(store);
        TriStatePreference preference = new TriStatePreference(context);
        PreferenceViewHolder holder = attach(preference, "S/Tri");
        holder.findViewById(R.id.disable).performClick();
        // The fallback is true, so reading false proves false was written.
        assertFalse(store.getBoolean("S/Tri", true));
        assertTrue(holder.findViewById(R.id.disable).isSelected());
        holder.findViewById(R.id.enable).performClick();
        assertTrue(store.getBoolean("S/Tri", false));
        // Unset removes the key and moves the selection from enable to unset.
        holder.findViewById(R.id.unset).performClick();
        assertFalse(store.contains("S/Tri"));
        assertTrue(holder.findViewById(R.id.unset).isSelected());
        assertFalse(holder.findViewById(R.id.enable).isSelected());
    }

    @Test
    public void nullOrEnabledSwitchRemovesTheKeyWhenTurnedOff() {
        // No data store is installed here, so writes land in the default shared preferences read
        // through prefs.
        NullOrEnabledSwitchPreference preference = new NullOrEnabledSwitchPreference(context);
        attach(preference, "S/Switch");
        preference.performClick();
        assertTrue(prefs.getBoolean("S/Switch", false));
        // Turning it off removes the key instead of storing false.
        preference.performClick();
        assertFalse(prefs.contains("S/Switch"));
    }

    @Test
    public void radioButtonStaysCheckedWhenClickedAgain() {
        RadioButtonPreference preference = new RadioButtonPreference(context, null);
        attach(preference, "S/Radio");
        preference.performClick();
        // The second click on an already checked radio leaves it checked rather than toggling it
        // off.
        preference.performClick();
        assertTrue(preference.isChecked());
    }

    @Test
    public void memoryCardImportTakesOnlyPs2Files() throws Exception {
        SettingsCollectionFragment.MemoryCardSettingsFragment fragment = SettingsActivityTest.tab(
                Robolectric.buildActivity(SettingsActivity.class).setup().get(), 4);
        File dir = new File(NativeLibrary.getDataDirectory(), "picked");
        dir.mkdirs();
        for (String name : new String[] {"Saves.bin", "Saves.ps2"})
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                // 528 zero bytes give each file a known size to compare after the copy.
                out.write(new byte[528]);
            }
        // Request code 2 with RESULT_OK feeds the picked file URI to the import path; the .bin
        // name is refused with a toast.
        fragment.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(dir, "Saves.bin"))));
        assertEquals("Memory card file must have a .ps2 extension.", ShadowToast.getTextOfLatestToast());
        fragment.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(dir, "Saves.ps2"))));
        assertEquals("Memory card 'Saves.ps2' imported.", ShadowToast.getTextOfLatestToast());
        // The accepted card is copied to its memory-card path with its full 528 bytes, while the
        // refused one is never created there.
        assertEquals(528, new File(NativeLibrary.getMemoryCardPath("Saves.ps2")).length());
        assertFalse(new File(NativeLibrary.getMemoryCardPath("Saves.bin")).exists());
    }
}
