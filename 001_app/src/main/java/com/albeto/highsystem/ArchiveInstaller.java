/*
 * Extracts the one .iso disc image inside a ZIP or RAR archive into a caller-chosen file, picking
 * the format from the file's leading signature bytes. extract validates every entry name with
 * safeName, counts entries, requires exactly one non-directory .iso entry, and streams it through
 * copy. copy checks free space and the declared size first, then enforces length and, for ZIP,
 * CRC-32 while writing. Data goes to a sibling ".extracting" file that is renamed onto the output
 * only after every check passes. The caller's Control is polled for cancellation before each read
 * and receives progress after each write.
 */
package com.albeto.highsystem;

import com.github.junrar.Archive;
import com.github.junrar.ArchiveOptions;
import com.github.junrar.rarfile.FileHeader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ArchiveInstaller {
    /**
     * 12 GiB, that is 12 × 1024³ = 12,884,901,888 bytes; the ceiling for both the declared entry
     * size and the bytes actually written.
     */
    static final long MAX_DISC = 12L * 1024 * 1024 * 1024;

    /**
     * check() runs before every buffer read and once more before the final rename; an IOException
     * thrown from it aborts extraction, and the temporary file is then deleted.
     */
    public interface Control {
        void progress(long done, long total);
        void check() throws IOException;
    }

    /**
     * Only validates the name and writes nothing under it. After backslashes become slashes, it
     * rejects a leading slash, any colon, any NUL and any segment exactly equal to "..". So
     * "a/../b.iso" fails, while "..a/b.iso" passes because its segment is "..a".
     */
    private static void safeName(String name) throws IOException {
        name = name.replace('\\', '/');
        if (name.startsWith("/") || name.indexOf(':') >= 0 || name.indexOf('\0') >= 0) {
            throw new IOException("Nome inválido dentro do arquivo.");
        }
        for (String part : name.split("/")) {
            if (part.equals("..")) throw new IOException("Caminho inválido dentro do arquivo.");
        }
    }

    /**
     * Case-insensitive suffix test; Locale.ROOT keeps lowercasing independent of the device
     * locale, so "GAME.ISO" matches everywhere.
     */
    private static boolean disc(String name) {
        String lower = name.toLowerCase(java.util.Locale.ROOT);
        return lower.endsWith(".iso");
    }

    /**
     * A size of zero or below, including the -1 that ZipEntry reports when unknown, is rejected,
     * as is anything over MAX_DISC. A 4 GiB image needs at least 4 GiB + 32 MiB usable in the
     * output's directory.
     */
    private static void checkSize(File output, long expected) throws IOException {
        if (expected <= 0 || expected > MAX_DISC) {
            throw new IOException("Tamanho do jogo inválido ou não suportado.");
        }
        // Keep a 32 MB margin of free space beyond the disc image itself.
        if (output.getParentFile().getUsableSpace() < expected + 32L * 1024 * 1024) {
            throw new IOException("Espaço insuficiente para preparar o jogo. Libere espaço e tente novamente.");
        }
    }

    /**
     * The expected size and crc come from archive metadata. The output must end up exactly
     * expected bytes long, so a stream that ends early fails the final check, not the loop.
     */
    private static void copy(InputStream input, File output, long expected, long crc, Control control)
            throws IOException {
        checkSize(output, expected);
        CRC32 check = new CRC32();
        long written = 0;
        try (OutputStream stream = new BufferedOutputStream(new FileOutputStream(output), 65536)) {
            byte[] buffer = new byte[65536];
            int read;
            while (true) {
                control.check();
                read = input.read(buffer);
                if (read < 0) break;
                written += read;
                // written is updated before the write, so a stream longer than declared fails
                // before the excess chunk reaches disk.
                if (written > expected || written > MAX_DISC) throw new IOException("Arquivo descompactado maior que o esperado.");
                stream.write(buffer, 0, read);
                check.update(buffer, 0, read);
                control.progress(written, expected);
            }
        }
        // A negative crc means the archive format gives no checksum to verify.
        if (written != expected || (crc >= 0 && check.getValue() != crc)) {
            throw new IOException("Arquivo incompleto ou danificado. Tente baixar novamente.");
        }
    }

    public static void extract(File input, File output, Control control) throws IOException {
        // For output "game.iso" this is "game.iso.extracting". The finally block deletes it on
        // every path; after a successful rename the delete simply finds nothing.
        File temp = new File(output.getPath() + ".extracting");
        try {
            byte[] magic = new byte[8];
            try (InputStream header = new FileInputStream(input)) {
                // At least 7 bytes must be read before the signature tests. ZIP needs only 2 of
                // them ("PK") and RAR needs 4 ("Rar!").
                if (header.read(magic) < 7) throw new IOException("Arquivo compactado inválido.");
            }
            int entries = 0;
            if (magic[0] == 'P' && magic[1] == 'K') {
                try (ZipFile zip = new ZipFile(input)) {
                    ZipEntry match = null;
                    for (Enumeration<? extends ZipEntry> values = zip.entries(); values.hasMoreElements();) {
                        ZipEntry value = values.nextElement();
                        // Directories count too, so the 2001st entry of any kind aborts.
                        if (++entries > 2000) throw new IOException("Arquivo compactado com entradas demais.");
                        safeName(value.getName());
                        if (!value.isDirectory() && disc(value.getName())) {
                            // A second .iso is an error rather than a choice, so multi-disc
                            // packages are never half-extracted.
                            if (match != null) throw new IOException("Este pacote contém mais de um disco e precisa ser revisado.");
                            match = value;
                        }
                    }
                    if (match == null) throw new IOException("O pacote não contém um jogo ISO.");
                    try (InputStream stream = zip.getInputStream(match)) {
                        copy(stream, temp, match.getSize(), match.getCrc(), control);
                    }
                }
            } else if (magic[0] == 'R' && magic[1] == 'a' && magic[2] == 'r' && magic[3] == '!') {
                long heap = Runtime.getRuntime().maxMemory();
                // Half the maximum heap, clamped to [8 MiB, 256 MiB]. A 64 MiB heap gives 32 MiB,
                // an 8 MiB heap gives 4 MiB, raised to 8 MiB, and a 1 GiB heap gives 512 MiB,
                // capped at 256 MiB.
                long dictionary = Math.max(8L * 1024 * 1024, Math.min(256L * 1024 * 1024, heap / 2));
                try (Archive archive = new Archive(input, ArchiveOptions.builder().maxDictionarySize(dictionary).build())) {
                    // Rejects archives encrypted as a whole; the per-entry check below covers an
                    // encrypted .iso inside an otherwise open archive.
                    if (archive.isEncrypted()) throw new IOException("Arquivo protegido por senha não suportado.");
                    FileHeader match = null;
                    for (FileHeader value : archive.getFileHeaders()) {
                        if (++entries > 2000) throw new IOException("Arquivo compactado com entradas demais.");
                        safeName(value.getFileName());
                        if (!value.isDirectory() && disc(value.getFileName())) {
                            if (value.isEncrypted()) throw new IOException("Arquivo protegido por senha não suportado.");
                            if (match != null) throw new IOException("Este pacote contém mais de um disco e precisa ser revisado.");
                            match = value;
                        }
                    }
                    if (match == null) throw new IOException("O pacote não contém um jogo ISO.");
                    try (InputStream stream = archive.getInputStream(match)) {
                        // RAR supplies no CRC here, so -1 makes copy verify only the length.
                        copy(stream, temp, match.getFullUnpackSize(), -1L, control);
                    }
                }
            } else {
                throw new IOException("Formato compactado não reconhecido.");
            }
            control.check();
            // An existing output is never overwritten; that case and a failed rename both end in
            // an error, leaving the temporary file to the finally block.
            if (output.exists() || !temp.renameTo(output)) {
                throw new IOException("Não foi possível salvar o jogo preparado.");
            }
        } catch (IOException error) {
            throw error;
        } catch (Exception error) {
            throw new IOException("Não foi possível extrair o jogo. O arquivo pode estar danificado ou usar um formato não suportado.", error);
        } finally {
            temp.delete();
        }
    }
}
