/*
 * Downloads a URL into a file and can resume a partial download, using the file's current length
 * as the offset for an HTTP Range request. A sidecar file named after the destination plus ".http"
 * holds the last ETag and Last-Modified values, which are sent back as If-Range. The caller's
 * Control gets the live connection, and null when the transfer ends. Its check() is polled before
 * and during the transfer so the caller can abort by throwing, and progress(done, total) reports
 * -1 as the total when it is unknown.
 */
package com.albeto.highsystem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DownloadTransport {
    /**
     * Matches a 206 Content-Range such as "bytes 100-199/500", where group 3 may be "*" when the
     * full size is unknown.
     */
    static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+|\\*)");
    static final Pattern UNSAT = Pattern.compile("bytes \\*/(\\d+)");

    public interface Control {
        void progress(long done, long total);
        void check() throws IOException;
        void connection(HttpURLConnection c);
    }

    public static void fetch(String url, File dest, File root, Control control) throws IOException {
        control.check();
        // The existing length is the resume offset, so the file must only ever hold a prefix of
        // the remote content.
        long done = dest.isFile() ? dest.length() : 0L;
        File metaFile = new File(dest + ".http");
        Properties meta = new Properties();
        // Unreadable metadata is ignored, which only means the resume request goes out without
        // If-Range.
        if (metaFile.isFile()) {
            try (InputStream in = new FileInputStream(metaFile)) {
                meta.load(in);
            } catch (IOException ignored) {
            }
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        control.connection(c);
        try {
            c.setConnectTimeout(30_000);
            c.setReadTimeout(45_000);
            c.setInstanceFollowRedirects(true);
            // Identity encoding keeps byte offsets and Content-Length equal to the bytes written
            // to disk.
            c.setRequestProperty("Accept-Encoding", "identity");
            if (done > 0L) {
                c.setRequestProperty("Range", "bytes=" + done + "-");
                String validator = meta.getProperty("etag", "");
                // If-Range needs a strong validator, so a weak ETag falls back to Last-Modified.
                if (validator.startsWith("W/")) validator = "";
                if (validator.isEmpty()) validator = meta.getProperty("modified", "");
                if (!validator.isEmpty()) c.setRequestProperty("If-Range", validator);
            }
            int code = c.getResponseCode();
            if (code == 416 && done > 0L) {
                Matcher r = UNSAT.matcher(String.valueOf(c.getHeaderField("Content-Range")));
                String oldEtag = meta.getProperty("etag");
                String newEtag = c.getHeaderField("ETag");
                if (!r.matches() || Long.parseLong(r.group(1)) != done
                        || (oldEtag != null && newEtag != null && !oldEtag.equals(newEtag))) {
                    new FileOutputStream(dest).close();
                    metaFile.delete();
                    throw new IOException("Retomada reiniciada. Tente novamente.");
                }
                control.progress(done, done); // range já completo
                return;
            }
            if (code != 200 && code != 206)
                throw new IOException("Servidor indisponível (HTTP " + code + "). Tente novamente.");
            // A 200 reply to a range request carries the full body, so append stays false and the
            // file is overwritten.
            boolean append = code == 206 && done > 0L;
            long contentLength = c.getContentLengthLong();
            long total = -1L;
            if (code == 206) {
                Matcher r = RANGE.matcher(String.valueOf(c.getHeaderField("Content-Range")));
                if (!r.matches() || Long.parseLong(r.group(1)) != done)
                    throw new IOException("Resposta de retomada inválida.");
                long end = Long.parseLong(r.group(2));
                // For done 100 and "bytes 100-199/500", Content-Length must be 100.
                if (end < done || (contentLength > 0L && contentLength != end - done + 1L))
                    throw new IOException("Resposta de retomada inválida.");
                if (r.group(3).equals("*")) {
                    if (contentLength > 0L) total = done + contentLength;
                } else {
                    total = Long.parseLong(r.group(3));
                }
                // The last byte index must stay below the total, so "bytes 100-499/500" passes and
                // "bytes 100-500/500" fails.
                if (total > 0L && end >= total)
                    throw new IOException("Tamanho de retomada inválido.");
            } else {
                // resposta completa: o arquivo é reescrito desde o início
                total = contentLength > 0L ? contentLength : -1L;
                done = 0L;
            }
            if (append) {
                String oldEtag = meta.getProperty("etag");
                String newEtag = c.getHeaderField("ETag");
                // A changed ETag on a 206 reply means the server's content differs from the stored
                // prefix.
                if (oldEtag != null && newEtag != null && !oldEtag.equals(newEtag)) {
                    new FileOutputStream(dest).close();
                    metaFile.delete();
                    throw new IOException("O arquivo mudou no servidor. Retomada reiniciada.");
                }
            }
            String type = c.getContentType();
            if (type != null && type.toLowerCase(Locale.ROOT).contains("text/html"))
                throw new IOException("O servidor não entregou o arquivo do jogo.");
            long remaining = total > 0L ? total - done : contentLength;
            // 32 << 20 adds a 32 MiB margin on top of the bytes still to come.
            if (remaining > 0L && root.getUsableSpace() < remaining + (32 << 20))
                throw new IOException("Espaço insuficiente. Libere espaço e tente novamente.");

            Properties nextMeta = new Properties();
            String etag = c.getHeaderField("ETag");
            String modified = c.getHeaderField("Last-Modified");
            if (etag != null) nextMeta.setProperty("etag", etag);
            if (modified != null) nextMeta.setProperty("modified", modified);
            // The validators are saved before the body so that an interrupted transfer can still
            // resume with If-Range.
            try (OutputStream metaOut = new FileOutputStream(metaFile)) { nextMeta.store(metaOut, null); }
            control.progress(done, total);

            try (InputStream in = c.getInputStream();
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(dest, append), 65536)) {
                byte[] buf = new byte[65536];
                int n;
                while (true) {
                    // Checking on both sides of the blocking read lets a cancel take effect
                    // without writing another buffer.
                    control.check();
                    n = in.read(buf);
                    if (n < 0) break;
                    control.check();
                    out.write(buf, 0, n);
                    done += n;
                    if (total > 0L && done > total) throw new IOException("Download maior que o tamanho informado.");
                    control.progress(done, total);
                }
            }

            control.check();
            // The partial file is kept here, so the next call resumes from its length.
            if (done == 0L || (total > 0L && done != total)) {
                throw new IOException("Download incompleto. Toque para continuar.");
            }
        } finally {
            c.disconnect();
            // Passing null tells the caller that the connection is no longer active.
            control.connection(null);
        }
    }
}
