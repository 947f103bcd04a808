package xyz.calvevia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CreateMemoryCardActivityTest {
    @Before
    public void setUp() {
        NativeLibrary.context = null;
        NativeLibrary.initializeOnce(RuntimeEnvironment.getApplication(), false);
    }

    static CreateMemoryCardActivity create(String name, boolean folder) {
        CreateMemoryCardActivity activity = Robolectric.buildActivity(CreateMemoryCardActivity.class).setup().get();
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
        assertFalse(activity.isFinishing());
        assertNull(NativeLibrary.getMemoryCardInfo("Card"));

        activity = create("Card01", false);
        assertEquals("Memory card 'Card01' created.", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertEquals(16384L * 528 * 2, new File(NativeLibrary.getMemoryCardPath("Card01")).length());

        activity = create("Card01", true);
        assertEquals("A memory card named 'Card01' already exists.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void optionsAreExclusiveAndTheOtherTypeMakesAFolderCard() {
        CreateMemoryCardActivity activity = create("Folder1", true);
        assertFalse(activity.binding.firstSizeButton.isChecked());
        assertEquals(2, activity.selectedType);
        assertEquals(0, activity.selectedSize);
        assertTrue(new File(NativeLibrary.getMemoryCardPath("Folder1")).isDirectory());
    }
}
