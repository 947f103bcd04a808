/*
 * Drives the activation screen in a Robolectric activity. It first checks that launching shows the
 * form instead of forwarding to another screen, then enters rejected codes and one well-formed
 * code and follows the request to its failure. Both fields reach the form by walking the content
 * view down to the LinearLayout inside its ScrollView, so every test depends on that nesting and
 * on the order of the form's children.
 */
package com.albeto.highsystem;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivationActivityTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets a freshly built activity
     * that has been taken through setup.
     */
    private final ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
    private final LinearLayout root = (LinearLayout) ((ScrollView) ((ViewGroup) activity.findViewById(android.R.id.content))
            .getChildAt(0)).getChildAt(0);

    @Test public void launcherShowsTheActivationScreen() {
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Ative seu HighSystem PS2", ((TextView) root.getChildAt(1)).getText().toString());
    }

    @Test public void checksTheCodeAndReportsTheFailedRequest() throws Exception {
        EditText code = find(EditText.class); Button activate = find(Button.class);
        // The status is read from the view directly after the button, so the form must keep that
        // order.
        TextView status = (TextView) root.getChildAt(root.indexOfChild(activate) + 1);
        // Both an empty code and one of the wrong shape are rejected at once, with the same
        // message and with the button left enabled.
        for (String wrong : new String[] {"", "HIGH-12345-ABCDE-FGHIJ-KLMNO"}) {
            code.setText(wrong); activate.performClick();
            assertEquals("Confira a licença recebida e tente novamente.", status.getText().toString());
            assertTrue(activate.isEnabled());
        }
        // Lowercase letters and a space in place of a dash still pass the check, and the button is
        // disabled while the request runs.
        code.setText("high-abcde fghij-klmno-pqrs7"); activate.performClick();
        assertFalse(activate.isEnabled());
        assertEquals("Confirmando sua licença…", status.getText().toString());
        // The worker runs jobs in order: once this one is done, the request has failed and posted its message.
        AccessGate.worker.submit(() -> {}).get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // After the failure the field and the button are usable again; only a non-empty status
        // other than the progress text is required, not a particular wording.
        assertTrue(activate.isEnabled() && code.isEnabled());
        assertNotEquals("Confirmando sua licença…", status.getText().toString());
        assertFalse(status.getText().toString().isEmpty());
    }

    /**
     * Returns the first direct child of the form that has the given type, or fails the test;
     * nested layouts are not searched.
     */
    private <T> T find(Class<T> type) {
        for (int i = 0; i < root.getChildCount(); i++) if (type.isInstance(root.getChildAt(i))) return type.cast(root.getChildAt(i));
        throw new AssertionError(type.getSimpleName() + " not on screen");
    }
}
