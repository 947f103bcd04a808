package app.listeners;

import static app.listeners.DataTransferTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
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

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;

import xyz.calvevia.android.GameList;
import xyz.calvevia.android.GameListEntry;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.R;

/** The drawer's cover download dialog over a game list, hosted in another activity, from a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class CoverDownloadTest {
    private static final byte[] COVER = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private HttpServer server;
    private FragmentActivity activity;
    private GameList gameList;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/covers/Alpha Game.png");
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? COVER.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found)
                    out.write(COVER);
            }
        });
        server.start();

        java.lang.reflect.Field context = NativeLibrary.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(null, null);
        File games = temp.newFolder("games");
        Files.write(new File(games, "Alpha Game.iso").toPath(), new byte[4096]);
        Files.write(new File(games, "Beta Game.iso").toPath(), new byte[4096]);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putStringSet("GameList/Paths", Collections.singleton(games.getPath())).commit();
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class);
        host.get().setTheme(R.style.AppTheme); // the main screen's theme
        activity = host.setup().get();
        NativeLibrary.initializeOnce(activity, false);
        gameList = new GameList(activity);
        gameList.scanGames(false);
        await(() -> gameList.entries.length == 2);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private DownloadCoversFragment openDialog() {
        DownloadCoversFragment dialog = new DownloadCoversFragment(gameList);
        dialog.show(activity.getSupportFragmentManager(), "DownloadCoversFragment");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private GameListEntry entry(String title) {
        for (GameListEntry entry : gameList.entries)
            if (entry.getTitle().equals(title))
                return entry;
        throw new AssertionError(title);
    }

    @Test
    public void downloadSavesTheCoversTheServerHasAndTheListShowsThem() throws Exception {
        DownloadCoversFragment dialog = openDialog();
        assertFalse(dialog.binding.downloadButton.isEnabled());
        dialog.binding.urlList.setText("\nhttp://127.0.0.1:" + server.getAddress().getPort() + "/covers/${title}.png\n");
        assertTrue(dialog.binding.downloadButton.isEnabled());
        dialog.binding.urlList.setText("");
        assertFalse(dialog.binding.downloadButton.isEnabled());
        dialog.binding.urlList.setText("http://127.0.0.1:" + server.getAddress().getPort() + "/covers/${title}.png");

        dialog.binding.downloadButton.performClick();
        await(() -> entry("Alpha Game").getCoverPath() != null);
        File cover = new File(entry("Alpha Game").getCoverPath());
        assertEquals(new File(NativeLibrary.getCoversDirectory(), "Alpha Game.png"), cover);
        assertArrayEquals(COVER, Files.readAllBytes(cover.toPath()));
        assertNull(entry("Beta Game").getCoverPath());
    }
}
