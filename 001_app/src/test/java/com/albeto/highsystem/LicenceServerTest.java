/*
 * Runs activation end to end against a local LicenceServer whose port is put into the
 * https.proxyPort system property. Each test builds ActivationActivity, types a code into child 4
 * of the form and clicks child 5. It then waits on AccessGate.worker and the main looper and reads
 * child 6 as the status. The server records each request as host, path and status, so a test can
 * check the order in which the hosts were tried.
 */
package com.albeto.highsystem;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.LicenceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Activation from the launcher against the licence-server stand-in, reached through the https proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class LicenceServerTest {
    private LicenceServer server;
    private ActivationActivity activity;
    private ViewGroup form;

    @Before public void start() throws Exception {
        server = new LicenceServer(0);
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
    }

    @After public void stop() throws Exception { server.stop(); }

    /** Opens the activation screen, types a well-formed code, taps activate and waits for the answer. */
    private TextView activate(Intent intent) throws Exception {
        activity = Robolectric.buildActivity(ActivationActivity.class, intent).setup().get();
        form = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        ((TextView) form.getChildAt(4)).setText("high-abcde fghij-klmno-pqr27");
        form.getChildAt(5).performClick();
        // Waits at most 30 seconds for the worker, then idles the main looper so the reply posted
        // back to it reaches the status view.
        AccessGate.worker.submit(() -> {}).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return (TextView) form.getChildAt(6);
    }

    @Test public void refusedByBothServersShowsTheirErrorAndSavesNothing() throws Exception {
        TextView status = activate(new Intent());
        assertEquals("Licença recusada: este servidor substituto não emite licenças.", status.getText().toString());
        // On each host the challenge succeeds and the activate step is refused with 403, and the
        // second host is tried only after the first one refuses.
        assertEquals(List.of("licenses.example /activation/challenge 200", "licenses.example /activation/activate 403",
                "games.example /activation/challenge 200", "games.example /activation/activate 403"), server.requests);
        assertTrue(form.getChildAt(4).isEnabled() && form.getChildAt(5).isEnabled());
        // Nothing was stored, so the gate still reports no valid licence.
        assertFalse(AccessGate.valid(activity));
    }

    @Test public void stoppedServerCannotBeReached() throws Exception {
        server.stop();
        // With the server gone the connection itself fails, which gives a different message from a
        // refusal.
        assertEquals("Não foi possível conectar. Confira sua internet e tente novamente.", activate(new Intent()).getText().toString());
    }

    @Test public void addLicenseShowsTheCodeScreenAndARefusalChangesNothing() throws Exception {
        // The add_license extra opens the same code form. A refusal keeps the activity open,
        // starts nothing and leaves the gate's preferences empty.
        activate(new Intent().putExtra("add_license", true));
        // Four requests, as in the refused case: a challenge and an activate on each host.
        assertEquals(4, server.requests.size());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(AccessGate.pref(activity).getAll().isEmpty());
    }
}
