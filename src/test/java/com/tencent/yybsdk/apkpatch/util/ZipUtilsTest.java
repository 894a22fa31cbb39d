package com.tencent.yybsdk.apkpatch.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A zip of "b.txt" (deflated) and "a/" then "a/c.bin" (stored), with the given comment. */
    static byte[] zip(String comment) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("b.txt"));
            out.write("hello hello hello".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("a/"));
            out.setMethod(ZipOutputStream.STORED);
            ZipEntry stored = new ZipEntry("a/c.bin");
            stored.setSize(3);
            stored.setCrc(0x352441c2L);
            out.putNextEntry(stored);
            out.write("abc".getBytes(StandardCharsets.UTF_8));
            out.setComment(comment);
        }
        return bytes.toByteArray();
    }

    private File file(byte[] data) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), data);
        return f;
    }

    private static int cdOffset(byte[] zip, int eocd) {
        return ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN).getInt(eocd + 16);
    }

    @Test
    public void findsEocdWithAndWithoutComment() throws Exception {
        byte[] plain = zip(null);
        assertEquals(plain.length - 22, ZipUtils.findEocdOffset(file(plain).getPath()));
        // The comment holds a would-be record whose comment length does not match.
        String comment = "PK\u0005\u0006" + "x".repeat(30);
        byte[] commented = zip(comment);
        assertEquals(commented.length - 22 - comment.length(), ZipUtils.findEocdOffset(file(commented).getPath()));
        assertEquals(-1, ZipUtils.findEocdOffset(file(new byte[21]).getPath()));
    }

    @Test
    public void prefixEndsAtSigningBlockOrCentralDirectory() throws Exception {
        byte[] plain = zip(null);
        int cd = cdOffset(plain, plain.length - 22);
        String expected = FileUtils.getRangeMd5(file(Arrays.copyOf(plain, cd)).getPath(), 0, cd);
        assertEquals(32, expected.length());
        assertEquals(expected, ZipUtils.getPrefixBeforeSigBlock(file(plain).getPath()));

        // Insert a signing block: size, one id-value pair, size again, magic.
        ByteBuffer block = ByteBuffer.allocate(8 + 12 + 8 + 16).order(ByteOrder.LITTLE_ENDIAN);
        long size = block.capacity() - 8;
        block.putLong(size).putLong(4).putInt(0x7109871a).putLong(size).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        signed.write(plain, 0, cd);
        signed.write(block.array());
        signed.write(plain, cd, plain.length - cd);
        byte[] apk = signed.toByteArray();
        ByteBuffer.wrap(apk).order(ByteOrder.LITTLE_ENDIAN).putInt(apk.length - 22 + 16, cd + block.capacity());
        assertEquals(expected, ZipUtils.getPrefixBeforeSigBlock(file(apk).getPath()));
        assertEquals("", ZipUtils.getPrefixBeforeSigBlock(file(new byte[10]).getPath()));
    }

    @Test
    public void entriesInArchiveOrder() throws Exception {
        String path = file(zip("c")).getPath();
        Map bytes = ZipUtils.getEntryBytes(path);
        assertEquals(Arrays.asList("b.txt", "a/", "a/c.bin"), Arrays.asList(bytes.keySet().toArray()));
        assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8), (byte[]) bytes.get("a/c.bin"));
        Map strings = ZipUtils.getEntryStrings(path);
        assertEquals(Arrays.asList("b.txt", "a/", "a/c.bin"), Arrays.asList(strings.keySet().toArray()));
        assertEquals("hello hello hello", strings.get("b.txt"));
        assertEquals("", strings.get("a/"));
    }
}
