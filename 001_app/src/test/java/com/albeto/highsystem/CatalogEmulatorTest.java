package com.albeto.highsystem;

import static org.junit.Assert.*;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;

import xyz.calvevia.android.NativeLibrary;

/** The catalog prepares the emulator core through reflection and installs the bundled BIOS. */
@RunWith(RobolectricTestRunner.class)
public class CatalogEmulatorTest {
    @Test
    public void prepareEmulatorInstallsBundledBios() throws Exception {
        // The licence gate refuses here, so onCreate stops early; the preparation runs on its own.
        CatalogActivity activity = Robolectric.buildActivity(CatalogActivity.class).create().get();
        Method prepare = CatalogActivity.class.getDeclaredMethod("prepareEmulator");
        prepare.setAccessible(true);
        prepare.invoke(activity);
        File bios = new File(NativeLibrary.getDataDirectory(), "bios/SCPH-90001_BIOS_V18_USA_230.bin");
        assertEquals(4 * 1024 * 1024, bios.length());
        assertTrue(NativeLibrary.isBIOSAvailable());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("UI/HasRunWizard", false));
    }
}
