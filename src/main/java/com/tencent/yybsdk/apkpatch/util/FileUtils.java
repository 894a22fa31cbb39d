/*
 * File facts for the patch report: the MD5 of a byte range (what the server's cut MD5 is compared
 * with) and a one-line listing of a folder.
 */
package com.tencent.yybsdk.apkpatch.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils {
    /**
     * Lower-case hex MD5 of length bytes from offset; "" when the range cannot be read.
     */
    public static String getRangeMd5(String filePath, long offset, long length) {
        try (RandomAccessFile f = new RandomAccessFile(filePath, "r")) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            f.seek(offset);
            while (length > 0) {
                int read = f.read(buffer, 0, (int) Math.min(buffer.length, length));
                if (read <= 0) {
                    return "";
                }
                md5.update(buffer, 0, read);
                length -= read;
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * "name:length;" for each file of the folder, "/" after a folder's name; says so when the
     * folder is missing.
     */
    public static String describeDir(String dirPath) {
        File[] files = dirPath == null ? null : new File(dirPath).listFiles();
        if (files == null) {
            return "no dir:" + dirPath;
        }
        StringBuilder text = new StringBuilder();
        for (File file : files) {
            text.append(file.getName()).append(file.isDirectory() ? "/" : "").append(':').append(file.length()).append(';');
        }
        return text.toString();
    }
}
