/*
 * Tests DownloadService through state it shares with CatalogActivity's static fields and the
 * highsystem_downloads preferences. One test enqueues an entry, runs the started service and waits
 * until it stops itself with an empty queue, since no licence is stored. The other sets an active
 * job directly and checks that pause and cancel reach it.
 */
package com.albeto.highsystem;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CatalogActivity.Entry entry = new CatalogActivity.Entry("Sky Runner.iso", "Sky Runner", "",
            "https://downloads.example/ps2/Sky%20Runner.iso");

    /**
     * The queue is stored as text; "[]" means empty and is also the default when nothing is saved.
     */
    private String queue() { return app.getSharedPreferences("highsystem_downloads", Context.MODE_PRIVATE).getString("queue", "[]"); }

    @Test public void runsTheQueuedEntryAndStopsWithoutLicence() throws Exception {
        DownloadService.enqueue(app, entry);
        assertNotEquals("[]", queue());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        DownloadService service = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1).get();
        // The work runs off the main thread, so this waits up to about ten seconds until both the
        // self-stop and the empty queue hold.
        for (int i = 0; i < 200 && !(shadowOf(service).isStoppedBySelf() && "[]".equals(queue())); i++) Thread.sleep(50);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("[]", queue());
        // The refusal leaves its message in the catalog's static field and removes the file from
        // the queued set.
        assertEquals("Ativação necessária.", CatalogActivity.message);
        assertFalse(CatalogActivity.queued.contains(entry.file));
    }

    @Test public void pauseAndCancelReachTheActiveJob() {
        CatalogActivity.Job job = new CatalogActivity.Job(entry);
        // active is static, so the finally block resets it and desiredPause to keep this job from
        // leaking into later tests.
        CatalogActivity.active = job;
        try {
            DownloadService.togglePause(app);
            assertTrue(job.paused && DownloadService.desiredPause);
            // A second toggle reverses the first, both on the job and in the service's flag.
            DownloadService.togglePause(app);
            assertFalse(job.paused || DownloadService.desiredPause);
            DownloadService.cancel(app);
            assertTrue(job.cancelled);
        } finally { CatalogActivity.active = null; DownloadService.desiredPause = false; }
    }
}
