/*
 * The patch library's ZIP reader. It finds the end record with ZipUtils.findEocdOffset, reads the
 * central directory and each local header, and keeps the entries in archive order by name. The
 * file stays open in raf until close, so callers may also copy stored data by offset.
 */
package com.tencent.yybsdk.apkpatch.zip;

import com.tencent.yybsdk.apkpatch.util.ZipUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * The constructor parses the whole central directory at once; the getters then read only from the
 * map and from raf.
 */
public class ApkArchive implements Closeable {
    public final RandomAccessFile raf;
    /**
     * Keeps central-directory order. When a name occurs twice, the later entry replaces the value
     * but the name keeps its first position.
     */
    private final LinkedHashMap<String, ArchiveEntry> entries = new LinkedHashMap<>();

    public ApkArchive(String filePath) throws IOException {
        raf = new RandomAccessFile(filePath, "r");
        try {
            // Looks up the end record by path, apart from raf; a negative result means no record
            // was found.
            long eocdOffset = ZipUtils.findEocdOffset(filePath);
            if (eocdOffset < 0) {
                throw new ZipException("not a zip file: " + filePath);
            }
            CentralDirectory cd = new CentralDirectory();
            // Reads from the record to the end of the file, archive comment included; parse checks
            // the signature at position 0.
            cd.parse(ByteBuffer.wrap(read(eocdOffset, (int) (raf.length() - eocdOffset))));
            // ZIP fields are little-endian, but a ByteBuffer defaults to big-endian.
            ByteBuffer dir = ByteBuffer.wrap(read(cd.centralDirOffset, cd.centralDirSize)).order(ByteOrder.LITTLE_ENDIAN);
            int p = 0;
            for (int i = 0; i < cd.entryCount; i++) {
                // Each record must start with the central header signature; a mismatch means the
                // size or count in the end record does not fit the directory's bytes.
                if (dir.getInt(p) != ZipFile.CENSIG) {
                    throw new ZipException("bad central directory entry " + i + " in " + filePath);
                }
                ArchiveEntry entry = new ArchiveEntry();
                // The mask reads the 16-bit field as unsigned.
                entry.compressionMethod = dir.getShort(p + ZipFile.CENHOW) & 0xffff;
                entry.compressedSize = dir.getInt(p + ZipFile.CENSIZ);
                entry.uncompressedSize = dir.getInt(p + ZipFile.CENLEN);
                int nameLength = dir.getShort(p + ZipFile.CENNAM) & 0xffff;
                entry.fileNameBytes = new byte[nameLength];
                // The name follows the fixed central header.
                dir.position(p + ZipFile.CENHDR);
                dir.get(entry.fileNameBytes);
                // The data starts behind the local header, whose extra field may differ in length
                // from the central one.
                int localOffset = dir.getInt(p + ZipFile.CENOFF);
                // Only the fixed local header is read, which is enough to learn its name and extra
                // lengths.
                ByteBuffer local = ByteBuffer.wrap(read(localOffset, ZipFile.LOCHDR)).order(ByteOrder.LITTLE_ENDIAN);
                // Example: a local header at 1000 with a 20-byte name and an 8-byte extra field
                // puts the data at 1000+30+20+8 = 1058.
                entry.dataOffset = localOffset + ZipFile.LOCHDR + (local.getShort(ZipFile.LOCNAM) & 0xffff) + (local.getShort(ZipFile.LOCEXT) & 0xffff);
                entries.put(new String(entry.fileNameBytes, StandardCharsets.UTF_8), entry);
                // Steps to the next record. Example: 46 fixed bytes plus a 20-byte name with no
                // extra field or comment gives 66.
                p += ZipFile.CENHDR + nameLength + (dir.getShort(p + ZipFile.CENEXT) & 0xffff) + (dir.getShort(p + ZipFile.CENCOM) & 0xffff);
            }
        } catch (IOException | RuntimeException e) {
            // The caller never gets an object it could close, so the file is closed here before
            // rethrowing.
            raf.close();
            throw e;
        }
    }

    /**
     * Each call moves raf's single file pointer, which callers reading through raf share.
     */
    private byte[] read(long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        raf.seek(offset);
        raf.readFully(bytes);
        return bytes;
    }

    /**
     * Throws instead of returning null, so every getter fails the same way on an unknown name.
     */
    private ArchiveEntry entry(String name) throws ZipException {
        ArchiveEntry entry = entries.get(name);
        if (entry == null) {
            throw new ZipException("no entry " + name);
        }
        return entry;
    }

    /**
     * Entry name to ArchiveEntry, in archive order.
     */
    public Map<String, ArchiveEntry> getEntries() {
        // Returns the live map, not a copy.
        return entries;
    }

    /**
     * Length of the entry's stored (possibly compressed) data.
     */
    public int getEntrySize(String name) throws ZipException {
        return entry(name).compressedSize;
    }

    /**
     * File offset of the entry's stored data.
     */
    public int getEntryOffset(String name) throws ZipException {
        return entry(name).dataOffset;
    }

    /**
     * The entry's content, inflated when it is stored deflated.
     */
    public byte[] getEntryBytes(String name) throws IOException {
        ArchiveEntry entry = entry(name);
        byte[] stored = read(entry.dataOffset, entry.compressedSize);
        // A stored entry returns its bytes as read; any other method is inflated as deflate data.
        if (entry.compressionMethod == ZipEntry.STORED) {
            return stored;
        }
        // Raw mode, since ZIP entry data carries no zlib wrapper.
        Inflater inflater = new Inflater(true);
        try {
            inflater.setInput(stored);
            // The buffer is sized from the central directory's uncompressed size.
            byte[] content = new byte[entry.uncompressedSize];
            int length = 0;
            while (length < content.length && !inflater.finished()) {
                int n = inflater.inflate(content, length, content.length - length);
                // No output while the inflater wants more input means the stored bytes ended
                // before the deflate stream did.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new ZipException("truncated entry " + name);
                }
                length += n;
            }
            return content;
        } catch (DataFormatException e) {
            throw new ZipException("bad entry data " + name + ": " + e.getMessage());
        } finally {
            // Runs on every path, so the inflater's native memory is freed even after an error.
            inflater.end();
        }
    }

    public String getEntryString(String name) throws IOException {
        return new String(getEntryBytes(name), StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws IOException {
        raf.close();
    }
}
