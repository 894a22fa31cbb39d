/*
 * Locates structural offsets inside an APK file and extracts its entries. findEocdOffset scans the
 * file tail backwards for the end-of-central-directory record. findSigBlockOffset passes that
 * offset to CentralDirectory to learn where the central directory starts, then checks the 16 bytes
 * just before it for the APK signing block magic. getPrefixBeforeSigBlock reads everything in
 * front of that point, while getEntryBytes and getEntryStrings walk an ApkArchive and return entry
 * contents keyed by name in archive order. Failures are printed as stack traces and turned into a
 * sentinel or partial result rather than thrown.
 */
package com.tencent.yybsdk.apkpatch.util;

import com.tencent.yybsdk.apkpatch.zip.ApkArchive;
import com.tencent.yybsdk.apkpatch.zip.ArchiveEntry;
import com.tencent.yybsdk.apkpatch.zip.CentralDirectory;
import com.tencent.yybsdk.apkpatch.zip.ZipCodec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipFile;

public class ZipUtils {
    /**
     * Widens a little-endian 16-bit field so values of 0x8000 and above come out positive; for
     * example 0xFFFF gives 65535, not -1.
     */
    private static final int readUnsignedShort(ByteBuffer b, int o) {
        return b.getShort(o) & 0xffff;
    }

    private static final long toUnsigned(long lo) {
        return lo & ~0L;
    }

    /**
     * Returns the absolute file offset of the end-of-central-directory record, or -1 when the file
     * is shorter than the 22-byte minimum record or no valid record is found.
     */
    public static final long findEocdOffset(String filePath) {
        long eocdoffset = -1;

        File apk = new File(filePath);
        long apkSize = apk.length();

        // check min size
        if (apkSize < ZipFile.ENDHDR) {
            System.out.println("devuser-ZipUtilsERROR/[ZipUtils]findZipEndOfCentralDirectoryRecord, File size smaller than EOCD min size");
            return eocdoffset;
        }
        
        // max comment length plus EOCD min size
        int maxEocdLenRead = Math.min(0xffff + ZipFile.ENDHDR, (int)apkSize);
        // The tail is read in windows of at most 8096 bytes, and the first window ends at the end
        // of the file.
        int lengthToRead = Math.min(8096, maxEocdLenRead);
        long positionToRead = apkSize - lengthToRead;
        int eocdLenRead = 0;

        // read file repeatedly searching for EOCD until the EOCD long length has been reached
        while (lengthToRead >= ZipFile.ENDHDR) {
            ByteBuffer bb = readFileRange(apk, positionToRead, lengthToRead);
            checkLittleEndian(bb);

            // scan backwards for the EOCD signature; eocdLenRead counts the positions already checked
            int eocdOffsetInBuffer = bb.capacity() - ZipFile.ENDHDR;
            while (eocdOffsetInBuffer >= 0) {
                // 0x06054b50 is the ZIP end-of-central-directory signature. A match is accepted
                // only when its comment-length field equals the number of bytes between the
                // record's end and the end of the file, which rejects signature bytes that happen
                // to sit inside a comment.
                if (bb.getInt(eocdOffsetInBuffer) == ZipFile.ENDSIG) {
                    int commentLength = readUnsignedShort(bb, eocdOffsetInBuffer + ZipFile.ENDCOM);
                    // For example, with a 5-byte comment the record starts 5 positions before the
                    // last candidate, so eocdLenRead is 5 when that signature is checked and the
                    // comparison succeeds.
                    if (commentLength == eocdLenRead) {
                        if (DebugFlags.debugEnabled) {
                            System.out.println("devuser-ZipUtilsDEBUG/[ZipUtils]findZipEndOfCentralDirectoryRecord|actualCommentLength:" + commentLength);
                        }
                        return positionToRead + eocdOffsetInBuffer;
                    }
                }
                eocdOffsetInBuffer--;
                eocdLenRead++;
            }

            // continue scanning backwards taking care not to scan back before i.e. position 0 in the file
            lengthToRead = Math.min(lengthToRead, maxEocdLenRead - eocdLenRead);
            positionToRead -= (lengthToRead - ZipFile.ENDHDR + 1);
        }

        return eocdoffset;
    }

    /**
     * Reads up to length bytes starting at offset into a little-endian buffer. On an IOException
     * the trace is printed and unread bytes stay zero, so the scan finds no signature there.
     */
    private static final ByteBuffer readFileRange(File file, long offset, int length) {
        byte[] b = new byte[length];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            fis.skip(offset);
            fis.read(b, 0, length);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        ByteBuffer bb = ByteBuffer.wrap(b);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb;
    }

    /**
     * Guards the absolute getInt and getShort reads, which depend on little-endian order; buffers
     * built by readFileRange always pass.
     */
    private static final void checkLittleEndian(ByteBuffer bb) {
        if (bb.order() != ByteOrder.LITTLE_ENDIAN) {
            throw new IllegalArgumentException("ByteBuffer byte order must be little endian");
        }
    }

    /**
     * 查找前缀部分
     */
    public static final String getPrefixBeforeSigBlock(String filePath) {
        // An offset of 0 or less, including -1 from a failed lookup, yields the empty string.
        int sigBlockOffset = findSigBlockOffset(filePath);
        // sigblock所在的前面部分
        String prefixBeforeSigBlock = "";
        if (sigBlockOffset > 0) {
            prefixBeforeSigBlock = FileUtils.getRangeMd5(filePath, 0, sigBlockOffset);
        }
        return prefixBeforeSigBlock;
    }

    /**
     * 获取所有的zipEntry内容,按文件的顺序
     */
    public static Map getEntryBytes(String filePath) {
        // LinkedHashMap keeps entries in the order the archive yields them. A repeated name
        // replaces the earlier bytes but keeps its first position. An IOException ends the walk
        // and returns whatever was gathered so far.
        LinkedHashMap partBytes = new LinkedHashMap();
        try {
            ApkArchive archive = new ApkArchive(filePath);
            Iterator it = archive.getEntries().values().iterator();

            while (it.hasNext()) {
                ArchiveEntry z = (ArchiveEntry)it.next();
                // Names are decoded as UTF-8, and the decoded name is then the lookup key passed
                // to getEntryBytes.
                String fileName = new String(z.fileNameBytes, "UTF-8");
                byte[] b = archive.getEntryBytes(fileName);
                partBytes.put(fileName, b);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return partBytes;
    }
    
    /**
     * 获取所有的zipEntry name并顺序生成map
     */
    public static Map getEntryStrings(String filePath) {
        LinkedHashMap partBytes = new LinkedHashMap();
        try {
            ApkArchive archive = new ApkArchive(filePath);
            Iterator it = archive.getEntries().values().iterator();

            while (it.hasNext()) {
                ArchiveEntry z = (ArchiveEntry)it.next();
                String fileName = new String(z.fileNameBytes, "UTF-8");
                // Same walk as getEntryBytes, but each entry is stored as the String that
                // getEntryString returns.
                String body = archive.getEntryString(fileName);
                partBytes.put(fileName, body);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return partBytes;
    }
    
    /**
     * 查找signature block的偏移
     */
    private static int findSigBlockOffset(String filePath) {
        // 计算出eocd的偏移
        int eocdOffset = (int)ZipUtils.findEocdOffset(filePath);

        // 走到读取sigblock信息了
        RandomAccessFile f = null;
        FileChannel fc = null;
        int sigBlockOffset = -1;
        try {
            f = new RandomAccessFile(filePath, "r");
            fc = f.getChannel();
            // When the EOCD lookup returned -1, mapping at a negative position throws, and the
            // catch below turns that into a -1 result.
            MappedByteBuffer eocdBuf = fc.map(FileChannel.MapMode.READ_ONLY,
                    eocdOffset, fc.size() - eocdOffset);
            CentralDirectory d = new CentralDirectory();
            // CentralDirectory parses the EOCD record from the mapped tail, and its
            // centralDirOffset is the reference point for every later position.
            d.parse(eocdBuf);

            // In the APK signing block layout, the last 24 bytes before the central directory are
            // an 8-byte size followed by the 16-byte magic, so the size field sits at
            // centralDirOffset - 24.
            int offset = d.centralDirOffset - 24;
            f.seek(offset);
            long size = toUnsigned(f.readLong());

            MappedByteBuffer magicBuf = fc.map(FileChannel.MapMode.READ_ONLY, d.centralDirOffset - 16, 16);
            byte[] bytes = new byte[16];
            magicBuf.get(bytes);
            String magic = new String(bytes, "UTF-8");
            // The magic confirms a signing block. Its start is found by stepping back the
            // normalized size plus the 8-byte leading size field; for example, a central directory
            // at 1000 and a normalized size of 200 gives 792.
            if (magic.equals("APK Sig Block 42")){
                sigBlockOffset = d.centralDirOffset - (int)ZipCodec.normalizeSize(size) - 8;
            } else { // 兼容没有sigblock的即从central directory开始属于prefix部分
                sigBlockOffset = d.centralDirOffset;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (f != null) {
                try {
                    f.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // -1 means an exception occurred before either branch chose an offset.
        return sigBlockOffset;
    }
}
