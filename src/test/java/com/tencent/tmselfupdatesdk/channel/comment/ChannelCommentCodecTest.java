/*
 * Checks ChannelCommentCodec.writeOldCommentToNewFile, which copies one zip's archive comment into
 * another zip. The target's longer comment is replaced, so the file's length changes by the
 * difference, and its entries still read. When either file has no end record, the call returns
 * false and leaves the target's bytes untouched. Both archives come from the zip helper, which
 * writes one entry named after the file and then the given comment.
 */
package com.tencent.tmselfupdatesdk.channel.comment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChannelCommentCodecTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File zip(String name, String comment) throws Exception {
        File file = tmp.newFile(name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(name + ".txt"));
            out.write(name.getBytes());
            out.setComment(comment);
        }
        return file;
    }

    @Test
    public void theOldCommentReplacesALongerOneAndTheZipStillReads() throws Exception {
        File old = zip("old", "ch=7");
        File target = zip("new", "a much longer comment than the channel");
        // The comment is ASCII, so its char count equals its byte count. Removing it and adding
        // the four bytes of "ch=7" must give the new length.
        long withoutComment = target.length() - "a much longer comment than the channel".length();
        assertTrue(ChannelCommentCodec.writeOldCommentToNewFile(old.getPath(), target.getPath()));
        assertEquals(withoutComment + 4, target.length());
        try (ZipFile read = new ZipFile(target)) {
            assertEquals("ch=7", read.getComment());
            assertArrayEquals("new".getBytes(), read.getInputStream(read.getEntry("new.txt")).readAllBytes());
        }
    }

    @Test
    public void nothingIsWrittenWithoutAnEndRecord() throws Exception {
        File old = zip("old", "ch=7");
        File target = tmp.newFile("plain");
        Files.write(target.toPath(), new byte[40]);
        assertFalse(ChannelCommentCodec.writeOldCommentToNewFile(old.getPath(), target.getPath()));
        // With the plain file as the source there is no comment to read, and the call also returns
        // false.
        assertFalse(ChannelCommentCodec.writeOldCommentToNewFile(target.getPath(), old.getPath()));
        assertArrayEquals(new byte[40], Files.readAllBytes(target.toPath()));
    }
}
