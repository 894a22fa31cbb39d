/*
 * Builds test APKs with java.util.zip and writes the patch format that the engine reads. body
 * walks the new APK's entries with a cursor p that only moves forward. For each entry it copies
 * the local header, then a one-byte type: folder, inline data, copy from the old APK, or bsdiff
 * task. Bsdiff tasks also fill the record, compress and diff streams. A 25-byte header goes in
 * front, and the bytes after the last entry (the central directory) are appended. gzip then wraps
 * the body as the patch file.
 */
package com.tencent.yybsdk.apkpatch;

import com.tencent.yybsdk.apkpatch.zip.ApkArchive;
import com.tencent.yybsdk.apkpatch.zip.ArchiveEntry;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test helper: builds APKs and patches in the engine's format (see PatchReader). */
public final class PatchBuilder {

    /** Names ending in "/" are stored folders, names starting with "s/" stored files, others deflated. */
    public static void apk(File file, Object... namesAndContents) throws Exception {
        // Arguments come in name/content pairs, so the array's length must be even.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                String name = (String) namesAndContents[i];
                byte[] content = (byte[]) namesAndContents[i + 1];
                ZipEntry entry = new ZipEntry(name);
                // ZipOutputStream needs the size and CRC of a STORED entry before putNextEntry.
                // Deflated entries get theirs after the data.
                if (name.endsWith("/") || name.startsWith("s/")) {
                    CRC32 crc = new CRC32();
                    crc.update(content);
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(content.length);
                    entry.setCrc(crc.getValue());
                }
                out.putNextEntry(entry);
                out.write(content);
            }
        }
    }

    /** The decompressed patch that turns oldApk into newApk. */
    public static byte[] body(File oldApk, File newApk, int algorithm) throws Exception {
        // Both APKs are read in full, because entries and trailing bytes are copied straight from
        // these arrays.
        byte[] nb = Files.readAllBytes(newApk.toPath());
        byte[] ob = Files.readAllBytes(oldApk.toPath());
        ByteBuffer le = ByteBuffer.wrap(nb).order(ByteOrder.LITTLE_ENDIAN);
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        ByteArrayOutputStream compress = new ByteArrayOutputStream();
        ByteArrayOutputStream diff = new ByteArrayOutputStream();
        DataOutputStream e = new DataOutputStream(entries);
        DataOutputStream r = new DataOutputStream(records);
        DataOutputStream c = new DataOutputStream(compress);
        DataOutputStream d = new DataOutputStream(diff);
        int tasks = 0;
        int oldEntrySize = 0;
        // p marks the first byte of the new APK not yet copied into the patch. Entries must come
        // from getEntries in file order for it to walk forward.
        int p = 0;
        try (ApkArchive olds = new ApkArchive(oldApk.getPath()); ApkArchive news = new ApkArchive(newApk.getPath())) {
            for (Map.Entry<String, ArchiveEntry> me : news.getEntries().entrySet()) {
                ArchiveEntry n = me.getValue();
                ArchiveEntry o = olds.getEntries().get(me.getKey());
                // Bit 3 of the general-purpose flags, two bytes into the local header, means a
                // 16-byte data descriptor follows the data.
                int descriptor = (le.getShort(p + 6) & 8) != 0 ? 16 : 0;
                int end = n.dataOffset + n.compressedSize;
                // The local header (everything from p up to the data) and the descriptor are
                // copied first, before the entry's type byte.
                e.write(nb, p, n.dataOffset - p);
                e.write(nb, end, descriptor);
                byte[] stored = Arrays.copyOfRange(nb, n.dataOffset, end);
                if (me.getKey().endsWith("/")) {
                    e.write(0);
                } else if (o != null && Arrays.equals(stored, Arrays.copyOfRange(ob, o.dataOffset, o.dataOffset + o.compressedSize))) {
                    e.write(2);
                    e.writeInt(o.dataOffset);
                    e.writeInt(o.compressedSize);
                } else if (o != null && algorithm == 64) {
                    e.write(3);
                    tasks++;
                    oldEntrySize += o.uncompressedSize;
                    r.writeInt(o.dataOffset);
                    r.write(o.compressionMethod);
                    r.writeInt(o.compressedSize);
                    r.writeInt(o.uncompressedSize);
                    c.writeInt(n.uncompressedSize);
                    c.writeInt(n.dataOffset);
                    c.writeInt(n.compressedSize);
                    // A deflated entry is recompressed at level 6, and a stored one gets level 0.
                    c.write(n.compressionMethod == 8 ? 6 : 0);
                    byte[] oc = olds.getEntryBytes(me.getKey());
                    byte[] nc = news.getEntryBytes(me.getKey());
                    int same = Math.min(oc.length, nc.length);
                    d.writeInt(same);
                    d.writeInt(nc.length - same);
                    d.writeInt(oc.length - same);
                    for (int i = 0; i < same; i++) {
                        d.write(nc[i] - oc[i]);
                    }
                    d.write(nc, same, nc.length - same);
                } else {
                    e.write(1);
                    e.write(stored);
                }
                p = end + descriptor;
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        // The header takes 25 bytes: magic, version 1, algorithm, entry count, tasks, total old
        // size, new length, a short and a byte.
        b.writeShort(0xF0F0);
        b.writeShort(1);
        b.writeShort(algorithm);
        // The entry count is read from the end-of-central-directory record, which must be the
        // file's last 22 bytes, so the APK carries no comment.
        b.writeInt(le.getShort(nb.length - 22 + 10) & 0xffff);
        b.writeInt(tasks);
        b.writeInt(oldEntrySize);
        b.writeInt(nb.length);
        b.writeShort(0);
        b.write(0);
        // The task records, then the compress settings, then the diff section with its length,
        // come before the entries, and only for bsdiff patches.
        if (algorithm == 64) {
            records.writeTo(b);
            compress.writeTo(b);
            b.writeInt(diff.size());
            diff.writeTo(b);
        }
        entries.writeTo(b);
        // Everything after the last entry, the central directory and its end record, is copied as
        // it stands.
        b.write(nb, p, nb.length - p);
        return body.toByteArray();
    }

    public static void gzip(File file, byte[] body) throws Exception {
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
            out.write(body);
        }
    }
}
