/*
 * File operations of the patch engine: delete, rename and preallocation. Each reports failure
 * through its result or an IOException rather than logging it.
 */
package com.tencent.yybsdk.apkpatch.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileUtil {
    /**
     * True when the file is gone afterwards, including when it never existed or the path is null.
     */
    public static boolean delete(String path) {
        if (path == null) {
            return true;
        }
        File file = new File(path);
        return !file.exists() || file.delete();
    }

    /**
     * Moves from onto to, replacing a file already at to.
     */
    public static boolean rename(String from, String to) {
        File target = new File(to);
        if (target.exists() && !target.delete()) {
            return false;
        }
        return new File(from).renameTo(target);
    }

    /**
     * Sets the file's length to size, creating it when missing; existing content within size is
     * kept, so a resumed patch finds the data it wrote before.
     */
    public static void allocateFile(String path, long size) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
            file.setLength(size);
        }
    }
}
