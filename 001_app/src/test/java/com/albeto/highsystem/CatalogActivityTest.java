/*
 * Checks that the catalog, opened with no stored licence, finishes itself and starts the
 * activation screen exactly once.
 */
package com.albeto.highsystem;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CatalogActivityTest {
    @Test public void withoutLicenceOpensActivationAndFinishes() {
        CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class).setup().get();
        assertTrue(catalog.isFinishing());
        Intent next = shadowOf(catalog).getNextStartedActivity();
        assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());
        // A second poll returns null, so no further activity was started.
        assertNull(shadowOf(catalog).getNextStartedActivity());
    }
}
