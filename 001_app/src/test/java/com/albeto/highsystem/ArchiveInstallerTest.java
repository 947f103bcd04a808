/*
 * Checks ArchiveInstaller.extract with small zip files built during the test, each holding a
 * readme and one named entry. The success case expects the disc bytes in the requested output file
 * with nothing left beside it. Each failure case expects an IOException with a user-facing message
 * and neither the output nor its .extracting sibling on disk.
 */
package com.albeto.highsystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;

/** Zip archives only: no tool on this machine can make a RAR archive. */
public class ArchiveInstallerTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private final byte[] disc = "a PS2 disc image".getBytes(StandardCharsets.UTF_8);
    /**
     * Ignores progress and never stops the extraction.
     */
    private final ArchiveInstaller.Control control = new ArchiveInstaller.Control() {
        public void progress(long done, long total) {}
        public void check() {}
    };

    /**
     * The one-byte readme comes first, so the installer must pass over an entry that is not the
     * disc before it reaches the entry under test.
     */
    private File zip(String entry) throws IOException {
        File file = dir.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("Sky Runner/readme.txt")); out.write(1);
            out.putNextEntry(new ZipEntry(entry)); out.write(disc);
        }
        return file;
    }

    @Test public void installsTheDiscUnderTheGivenName() throws Exception {
        File out = new File(dir.getRoot(), "Sky Runner.iso");
        ArchiveInstaller.extract(zip("Sky Runner/disc.iso"), out, control);
        assertArrayEquals(disc, Files.readAllBytes(out.toPath()));
        // No sibling file with the .extracting suffix may remain after a successful install.
        assertFalse(new File(out + ".extracting").exists());
    }

    @Test public void refusesEscapingNamesAndArchivesWithoutDisc() throws Exception {
        // A name with a parent step is refused, and an archive whose only candidate ends in .bin
        // counts as having no disc at all.
        assertEquals("Caminho inválido dentro do arquivo.", failure("../x.iso"));
        assertEquals("O pacote não contém um jogo ISO.", failure("Sky Runner/disc.bin"));
    }

    private String failure(String entry) throws IOException {
        File archive = zip(entry), out = new File(dir.getRoot(), "Sky Runner.iso");
        String message = assertThrows(IOException.class, () -> ArchiveInstaller.extract(archive, out, control)).getMessage();
        assertFalse(out.exists() || new File(out + ".extracting").exists());
        return message;
    }
}
