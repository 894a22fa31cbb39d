/*
 * Reads the patch format, from the gzip-decompressed patch stream. The patch's own numbers are
 * big-endian; ZIP structures are copied as they stand in the new APK (little-endian).
 *
 *   header      u16 signature 0xF0F0, u16 versionCode, u16 algorithm (32 merge, 64 bsdiff),
 *               u32 entryCount, u32 bsdiffTaskCount, u32 oldEntrySize, u32 newApkSize,
 *               u16 extraInfo length, extraInfo bytes
 *   flag        u8
 *   for 64:     bsdiffTaskCount bsdiff records: u32 entryOffset, u8 compressMethod,
 *                 u32 compressedSize, u32 uncompressedSize
 *               bsdiffTaskCount compress records: u32 length, u32 dataOffset, u32 compressedSize,
 *                 u8 level
 *               u32 diff length, diff data: records of u32 diffLength, u32 extraLength, s32 seek,
 *                 diffLength bytes added to the old-entry file's bytes, extraLength new bytes;
 *                 the old position then moves by diffLength + seek (see Bspatch)
 *   entryCount entries, in the new APK's order:
 *               the local file header; the data descriptor when flag bit 3 is set (with or
 *               without its signature); u8 data type; then
 *                 0 directory: nothing
 *                 1 new data: the stored data (the compressed size of the headers)
 *                 2 unchanged: u32 offset, u32 length of the stored data in the old APK (the
 *                   merge path finds it by name instead)
 *                 3 patched (64): nothing; a deflate worker writes the data
 *   last        the new APK's central directory and end record, to the end of the stream
 */
package com.tencent.yybsdk.apkpatch;

import com.tencent.yybsdk.apkpatch.stream.PatchInputStream;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class PatchReader implements Closeable {
    public static class Header {
        public int signature;
        public int versionCode;
        public short algorithm;
        public int entryCount;
        public int bsdiffTaskCount;
        public int oldEntrySize;
        public int newApkSize;
        public byte[] extraInfo;
    }

    public static class LocalHeader {
        /** The header as it is written to the new APK. */
        public byte[] raw;
        public byte[] fileName;
        public int flags;
        public int compressedSize;
    }

    public static class DataDescriptor {
        public byte[] raw;
        public int compressedSize;
    }

    public static class Entry {
        public LocalHeader localHeader;
        public DataDescriptor dataDescriptor;
        public byte dataType;
        /** Bytes of data the entry carries in the patch. */
        public int dataSize;
        public int oldDataOffset;
        public int oldDataLength;

        public int getHeaderSize() {
            return localHeader.raw.length + (dataDescriptor == null ? 0 : dataDescriptor.raw.length) + 1
                    + (dataType == 2 ? 8 : 0);
        }
    }

    private final PatchInputStream stream;
    private final DataInputStream in;
    private Header header;
    private int entryIndex;
    /** Data of the current entry not yet read. */
    private int remaining;

    public PatchReader(PatchInputStream stream) {
        this.stream = stream;
        this.in = new DataInputStream(stream);
    }

    public Header readPatchFileHeader() throws IOException {
        Header h = new Header();
        h.signature = in.readUnsignedShort();
        h.versionCode = in.readUnsignedShort();
        h.algorithm = in.readShort();
        h.entryCount = in.readInt();
        h.bsdiffTaskCount = in.readInt();
        h.oldEntrySize = in.readInt();
        h.newApkSize = in.readInt();
        h.extraInfo = new byte[in.readUnsignedShort()];
        in.readFully(h.extraInfo);
        header = h;
        return h;
    }

    public int readPatchFlag() throws IOException {
        return in.readUnsignedByte();
    }

    public List readBsdiffRecords() throws IOException {
        List<BsdiffRecord> records = new ArrayList<>();
        for (int i = 0; i < header.bsdiffTaskCount; i++) {
            BsdiffRecord r = new BsdiffRecord();
            r.entryOffset = in.readInt();
            r.compressMethod = in.readByte();
            r.compressedSize = in.readInt();
            r.uncompressedSize = in.readInt();
            records.add(r);
        }
        return records;
    }

    public List readCompressRecords() throws IOException {
        List<CompressRecord> records = new ArrayList<>();
        for (int i = 0; i < header.bsdiffTaskCount; i++) {
            CompressRecord r = new CompressRecord();
            r.length = in.readInt();
            r.dataOffset = in.readInt();
            r.compressedSize = in.readInt();
            r.level = in.readByte();
            records.add(r);
        }
        return records;
    }

    public int readInt() throws IOException {
        return in.readInt();
    }

    /**
     * The next entry of the merge path, or null after the last one; data the previous entry left
     * unread is skipped first.
     */
    public Entry getNextEntry() throws IOException {
        skipEntryData();
        return entryIndex == header.entryCount ? null : readEntry();
    }

    public Entry getNextEntry64() throws IOException {
        return readEntry();
    }

    private Entry readEntry() throws IOException {
        Entry e = new Entry();
        LocalHeader h = new LocalHeader();
        byte[] fixed = new byte[ZipFile.LOCHDR];
        in.readFully(fixed);
        ByteBuffer b = ByteBuffer.wrap(fixed).order(ByteOrder.LITTLE_ENDIAN);
        if (b.getInt(0) != ZipFile.LOCSIG) {
            throw new ZipException("bad local header at entry " + entryIndex);
        }
        int nameLength = b.getShort(ZipFile.LOCNAM) & 0xffff;
        h.raw = Arrays.copyOf(fixed, ZipFile.LOCHDR + nameLength + (b.getShort(ZipFile.LOCEXT) & 0xffff));
        in.readFully(h.raw, ZipFile.LOCHDR, h.raw.length - ZipFile.LOCHDR);
        h.fileName = Arrays.copyOfRange(h.raw, ZipFile.LOCHDR, ZipFile.LOCHDR + nameLength);
        h.flags = b.getShort(ZipFile.LOCFLG) & 0xffff;
        h.compressedSize = b.getInt(ZipFile.LOCSIZ);
        e.localHeader = h;
        e.dataSize = h.compressedSize;
        if ((h.flags & 0x8) == 8) {
            DataDescriptor d = new DataDescriptor();
            byte[] first = new byte[4];
            in.readFully(first);
            boolean signed = ByteBuffer.wrap(first).order(ByteOrder.LITTLE_ENDIAN).getInt() == ZipFile.EXTSIG;
            d.raw = Arrays.copyOf(first, signed ? 16 : 12);
            in.readFully(d.raw, 4, d.raw.length - 4);
            d.compressedSize = ByteBuffer.wrap(d.raw).order(ByteOrder.LITTLE_ENDIAN).getInt(signed ? 8 : 4);
            e.dataDescriptor = d;
            e.dataSize = d.compressedSize;
        }
        e.dataType = in.readByte();
        if (e.dataType == 2) {
            e.oldDataOffset = in.readInt();
            e.oldDataLength = in.readInt();
        }
        if (e.dataType != 1) {
            e.dataSize = 0;
        }
        remaining = e.dataSize;
        entryIndex++;
        return e;
    }

    /**
     * Reads the current entry's data; -1 once it is all read.
     */
    public int readEntryData(byte[] b, int off, int len) throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int n = in.read(b, off, Math.min(len, remaining));
        if (n < 0) {
            throw new EOFException("patch ends inside entry " + entryIndex);
        }
        remaining -= n;
        return n;
    }

    public void skipEntryData() throws IOException {
        stream.skip(remaining);
        remaining = 0;
    }

    /**
     * The number of entries read so far, so the current entry's 1-based index.
     */
    public int getEntryIndex() {
        return entryIndex;
    }

    /**
     * Bytes read from the decompressed patch.
     */
    public long getPosition() {
        return stream.getPosition();
    }

    public int read(byte[] b) throws IOException {
        return in.read(b);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
