/*
 * Serves a generated 4×6 PNG from a local HTTP server and loads it through CoverLoader into one
 * ImageView, while a path that answers 404 goes into another. The test polls the main looper until
 * the good cover appears. It then checks the bitmap, the empty view and which URLs left a file in
 * the disk cache.
 */
package com.albeto.highsystem;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoverLoaderTest {
    @Test public void coverLandsInViewAndDiskCacheAndFailureLeavesViewEmpty() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 6, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // URLs are built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            boolean found = x.getRequestURI().getPath().equals("/cover.png");
            // A length of -1 sends the 404 with no body.
            x.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
            if (found) x.getResponseBody().write(png.toByteArray());
            x.close();
        });
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            ImageView missing = new ImageView(app), cover = new ImageView(app);
            CoverLoader loader = new CoverLoader(app);
            // The 404 fails at once, so its result is posted long before the cover is decoded and cached.
            loader.load(base + "/missing.png", missing);
            loader.load(base + "/cover.png", cover);
            // Up to 200 rounds of 50 ms, about ten seconds. Each round idles the main looper so
            // that results posted from background threads reach the views.
            for (int i = 0; i < 200 && cover.getDrawable() == null; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
            // A width of 4 matches the served image.
            assertEquals(4, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
            assertNull(missing.getDrawable());
            File cache = new File(app.getCacheDir(), "high_thumbnails");
            // Cache files are named by cacheKey of the URL plus .jpg under high_thumbnails, and a
            // failed load leaves no file.
            assertTrue(new File(cache, CoverLoader.cacheKey(base + "/cover.png") + ".jpg").isFile());
            assertFalse(new File(cache, CoverLoader.cacheKey(base + "/missing.png") + ".jpg").exists());
        } finally { server.stop(0); }
    }
}
