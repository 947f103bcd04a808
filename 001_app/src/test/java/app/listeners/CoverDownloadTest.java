/*
 * Runs the game list's folder scan and the cover download dialog on a plain themed activity, with
 * an HTTP server on the loopback address that serves one cover. setUp starts the server, writes
 * two empty disc images into a temporary folder, stores that folder as the game list's path and
 * waits until the scan lists both games. The report helper waits for the AlertDialog that ends a
 * background task and checks its message; the scan test shows the scan finishes only after that
 * dialog is closed. tearDown stops the server.
 */
package app.listeners;

import static app.listeners.DataTransferTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;

import xyz.calvevia.android.GameList;
import xyz.calvevia.android.GameListEntry;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.R;

/**
 * The game list's scan and cover download (from a server on this machine) with their reports, on a
 * plain activity: the main screen that hosts them sits behind the licence gate.
 */
@RunWith(RobolectricTestRunner.class)
public class CoverDownloadTest {
    /**
     * The saved cover is compared byte for byte with this array.
     */
    private static final byte[] COVER = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private HttpServer server;
    private AppCompatActivity activity;
    private GameList gameList;
    private File games;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port; the tests read it back from the server's address when they
        // build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getPath returns the decoded path, so a request for "Alpha%20Game.png" matches here;
            // any other path gets a 404.
            boolean found = exchange.getRequestURI().getPath().equals("/covers/Alpha Game.png");
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            // A length of -1 sends the 404 with no body; closing the body stream then ends the
            // exchange.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? COVER.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found)
                    out.write(COVER);
            }
        });
        server.start();

        NativeLibrary.initializeOnce(RuntimeEnvironment.getApplication(), false);
        games = temp.newFolder("games");
        Files.write(new File(games, "Alpha Game.iso").toPath(), new byte[4096]);
        Files.write(new File(games, "Beta Game.iso").toPath(), new byte[4096]);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putStringSet("GameList/Paths", Collections.singleton(games.getPath())).commit();
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup so it is in place when the activity's views are created.
        host.get().setTheme(R.style.AppTheme);
        activity = host.setup().get();
        gameList = new GameList(activity);
        gameList.scanGames(false);
        // scanGames returns before the scan ends, so the test polls until both games are listed.
        await(() -> gameList.entries.length == 2);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Idles the looper so the dialog's view exists before the fragment is looked up by tag.
     */
    private DownloadCoversFragment openDialog() {
        new DownloadCoversFragment(gameList).show(activity.getSupportFragmentManager(), "DownloadCoversFragment");
        shadowOf(Looper.getMainLooper()).idle();
        return (DownloadCoversFragment) activity.getSupportFragmentManager().findFragmentByTag("DownloadCoversFragment");
    }

    /**
     * Fails with the missing title, which names the game in the test output.
     */
    private GameListEntry entry(String title) {
        for (GameListEntry entry : gameList.entries)
            if (entry.getTitle().equals(title))
                return entry;
        throw new AssertionError(title);
    }

    /** Waits for the task's report and checks its text. */
    private static AlertDialog report(String message) throws InterruptedException {
        // The report is shown from a background task, so the looper is polled until the latest
        // dialog is an AlertDialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) report.findViewById(android.R.id.message)).getText().toString());
        return report;
    }

    @Test
    public void scanReportsAFolderItCannotReadAndEndsOnceTheErrorIsClosed() throws Exception {
        File missing = new File(temp.getRoot(), "missing");
        // Adds a path that does not exist next to the real folder; the new Gamma Game image can
        // only show up if the scan finishes.
        prefs.edit().putStringSet("GameList/Paths", Set.of(games.getPath(), missing.getPath())).commit();
        Files.write(new File(games, "Gamma Game.iso").toPath(), new byte[4096]);
        gameList.scanGames(false);
        AlertDialog error = report("Could not read the game folder " + missing.getPath());
        // While the error dialog is open the list still holds the two earlier games; the third
        // appears only after the dialog is closed.
        assertEquals(2, gameList.entries.length);
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> gameList.entries.length == 3);
    }

    @Test
    public void downloadSavesTheCoversTheServerHasAndTheListShowsThem() throws Exception {
        DownloadCoversFragment dialog = openDialog();
        assertFalse(dialog.binding.downloadButton.isEnabled());
        // A URL line with blank lines around it still enables the button, and an empty list
        // disables it again.
        dialog.binding.urlList.setText("\nhttp://127.0.0.1:" + server.getAddress().getPort() + "/covers/${title}.png\n");
        assertTrue(dialog.binding.downloadButton.isEnabled());
        dialog.binding.urlList.setText("");
        assertFalse(dialog.binding.downloadButton.isEnabled());
        dialog.binding.urlList.setText("http://127.0.0.1:" + server.getAddress().getPort() + "/covers/${title}.png");

        dialog.binding.downloadButton.performClick();
        // Alpha Game's URL gets the served cover and Beta Game's gets a 404, so 1 of the 2 games
        // without a cover gets one.
        report("Saved covers for 1 of 2 games without one.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> entry("Alpha Game").getCoverPath() != null);
        File cover = new File(entry("Alpha Game").getCoverPath());
        // The cover is saved in the covers directory under the game's title, keeping the .png
        // extension from the URL.
        assertEquals(new File(NativeLibrary.getCoversDirectory(), "Alpha Game.png"), cover);
        assertArrayEquals(COVER, Files.readAllBytes(cover.toPath()));
        assertNull(entry("Beta Game").getCoverPath());
    }
}
