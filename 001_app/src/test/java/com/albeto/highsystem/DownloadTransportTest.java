/*
 * Exercises DownloadTransport.fetch against a local HTTP server that serves 3000 fixed random
 * bytes with an ETag and a content type the tests can change. The main test downloads the file,
 * truncates it as if the transfer had stopped, resumes it, and then hits the case where nothing is
 * left to fetch. Finally it changes the ETag under a partial file. The server ignores If-Range, so
 * the client has to notice the changed ETag itself.
 */
package com.albeto.highsystem;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

import static org.junit.Assert.*;

public class DownloadTransportTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private final byte[] body = new byte[3000];
    /**
     * volatile because the server handler runs on the server's threads while the test thread
     * writes these fields and reads sent.
     */
    private volatile String etag = "\"v1\"", type = "application/octet-stream";
    /**
     * Headers of the latest request, kept for the Range and If-Range assertions.
     */
    private volatile Headers sent;
    private HttpServer server;
    private File dest;

    /** Serves body, honouring "Range: bytes=N-" (206, or 416 past the end) but ignoring If-Range. */
    @Before public void start() throws IOException {
        // Seed 7 gives the same body on every run.
        new Random(7).nextBytes(body);
        dest = new File(dir.getRoot(), "game.iso.part");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            try {
                sent = x.getRequestHeaders();
                String range = sent.getFirst("Range");
                // Every non-digit is stripped, so "bytes=1000-" yields 1000, and a request with no
                // Range starts at 0.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                x.getResponseHeaders().set("ETag", etag); x.getResponseHeaders().set("Content-Type", type);
                // From 3000 or beyond nothing is left to send, so the reply is 416 with the total
                // size in Content-Range.
                if (from >= body.length) {
                    x.getResponseHeaders().set("Content-Range", "bytes */" + body.length); x.sendResponseHeaders(416, -1);
                } else {
                    if (from > 0) x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                    // Example: from 1000 the reply is 206 with Content-Range bytes 1000-2999/3000
                    // and a 2000-byte body, while from 0 it is 200 with all 3000 bytes.
                    x.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from); x.getResponseBody().write(body, from, body.length - from);
                }
            } finally { x.close(); }
        });
        server.start();
    }
    @After public void stop() { server.stop(0); }

    /**
     * The control ignores progress and connection callbacks and never cancels.
     */
    private void fetch() throws IOException {
        DownloadTransport.fetch("http://127.0.0.1:" + server.getAddress().getPort() + "/game.iso", dest, dir.getRoot(), new DownloadTransport.Control() {
            public void progress(long done, long total) {}
            public void check() {}
            public void connection(HttpURLConnection c) {}
        });
    }
    /**
     * Cuts the partial file to the given length, as if the earlier download had stopped there.
     */
    private void cut(long length) throws IOException { try (RandomAccessFile f = new RandomAccessFile(dest, "rw")) { f.setLength(length); } }

    @Test public void downloadsResumesAndRestarts() throws Exception {
        fetch();
        assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
        cut(1000);
        fetch();
        // The resume asks for bytes from the current file length and sends back the ETag seen
        // earlier as If-Range.
        assertEquals("bytes=1000-", sent.getFirst("Range"));
        assertEquals("\"v1\"", sent.getFirst("If-Range"));
        assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
        fetch(); // 416: the local file already holds the whole size
        assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
        cut(1000); etag = "\"v2\"";
        // With a new ETag the fetch fails with a message, empties the file to length 0 and leaves
        // no .http file beside it, so the next attempt starts from scratch.
        assertEquals("O arquivo mudou no servidor. Retomada reiniciada.", assertThrows(IOException.class, this::fetch).getMessage());
        assertEquals(0, dest.length());
        assertFalse(new File(dest + ".http").exists());
    }

    @Test public void refusesAnHtmlPage() {
        // An HTML content type is refused even though the status is 200 and the whole body is
        // sent.
        type = "text/html; charset=utf-8";
        assertEquals("O servidor não entregou o arquivo do jogo.", assertThrows(IOException.class, this::fetch).getMessage());
    }
}
