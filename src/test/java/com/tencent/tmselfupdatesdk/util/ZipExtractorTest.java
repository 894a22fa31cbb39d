/*
 * Checks ZipExtractor.unzip on archives built by the zip helper. Entries are written under the
 * destination with their folders created, including backslash and non-ASCII names, and a fixed
 * name replaces the output name of the file entry. unzip returns false for an entry whose path
 * leaves the destination and for an entry whose data no longer matches its CRC.
 */
package com.tencent.tmselfupdatesdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipExtractorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Arguments alternate name and text; a null text writes an empty entry, used here for folder
     * names ending in a slash.
     */
    private File zip(String... namesAndTexts) throws Exception {
        File f = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                if (namesAndTexts[i + 1] != null) {
                    out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                }
                out.closeEntry();
            }
        }
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void extractsFilesAndFolders() throws Exception {
        File dest = new File(tmp.getRoot(), "out");
        // The backslash in dir\a.txt is taken as a separator, so the file lands in dir/a.txt.
        assertTrue(ZipExtractor.unzip(zip("dir/", null, "dir\\a.txt", "alpha").getPath(), dest.getPath(), null));
        assertTrue(new File(dest, "dir").isDirectory());
        assertEquals("alpha", read(new File(dest, "dir/a.txt")));

        assertTrue(ZipExtractor.unzip(zip("数据/图.txt", "cn").getPath(), dest.getPath(), null));
        assertEquals("cn", read(new File(dest, "数据/图.txt")));

        // a fixed name is the output of the file entry, also behind a folder entry
        assertTrue(ZipExtractor.unzip(zip("x/", null, "x/y.dex", "dex").getPath(), dest.getPath(), "fixed.dex"));
        assertEquals("dex", read(new File(dest, "fixed.dex")));
    }

    @Test
    public void refusesEscapeAndBadCrc() throws Exception {
        File dest = new File(tmp.getRoot(), "safe");
        // The ../ entry would land beside the destination; unzip returns false and no such file
        // appears.
        assertFalse(ZipExtractor.unzip(zip("../evil.txt", "x").getPath(), dest.getPath(), null));
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());

        File bad = tmp.newFile();
        byte[] data = "payload".getBytes(StandardCharsets.UTF_8);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(bad))) {
            // A STORED entry keeps its bytes uncompressed, so the payload can be found and changed
            // in place; STORED needs size and CRC set before putNextEntry.
            ZipEntry stored = new ZipEntry("a.txt");
            stored.setMethod(ZipEntry.STORED);
            stored.setSize(data.length);
            CRC32 crc = new CRC32();
            crc.update(data);
            stored.setCrc(crc.getValue());
            out.putNextEntry(stored);
            out.write(data);
        }
        byte[] bytes = Files.readAllBytes(bad.toPath());
        // ISO-8859-1 maps each byte to one char, so the string index is the byte offset.
        int at = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("payload");
        try (RandomAccessFile raf = new RandomAccessFile(bad, "rw")) {
            raf.seek(at);
            // One changed byte keeps the size but no longer matches the CRC recorded for the
            // entry.
            raf.write('P');
        }
        assertFalse(ZipExtractor.unzip(bad.getPath(), dest.getPath(), null));
    }
}
