/*
 * Extracts the entries of a ZIP archive into a destination directory, creating that directory when
 * it is missing, and reports the outcome as a boolean rather than throwing. Each entry name has
 * its backslashes normalized, may be replaced by a fixed output name, and is checked with
 * isInsideDir so that its canonical path stays within the destination. File entries are copied
 * through a CRC32-checked stream, and the checksum is compared with the CRC stored for the entry.
 */
package com.tencent.tmselfupdatesdk.util;

import android.text.TextUtils;

import com.tencent.tmassistantbase.common.DebugConfig;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipExtractor {

	/**
	 * Close failures are swallowed so that cleanup in finally never masks the result, and null is
	 * ignored.
	 */
	public static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		
		try {
			c.close();
		} catch (Exception e) {
			// nothing
		}
	}

	/**
	 * Canonical paths resolve ".." segments and symbolic links. Appending the separator to the
	 * prefix stops a sibling such as /data/app2 from counting as inside /data/app.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		return filePath.equals(dirPath) || filePath.startsWith(prefix);
	}
	
	/**
	 * 解压一个压缩文档 到指定路径  
	 * @param strZipPath 压缩文件的路径 
	 * @param strDstPath android的一个目录 如果不存在则新建该目录
	 * @param strUnzipFileName 不为空时直接作为输出的文件名称
	 * @return  返回true 说明解压操作成功  
	 */ 
	@SuppressWarnings("resource")
	public static boolean unzip(String strZipPath, String strDstPath, String strUnzipFileName) {

		File destDir = new File(strDstPath);
		// Fails at once when the directory is missing and cannot be created.
		if (!destDir.exists() && !destDir.mkdirs()) {
		    return false;
		}
		
		File zpFile = new File(strZipPath);
		InputStream in = null;
		FileOutputStream out = null;
		ZipFile zipFile = null;
		
		try {
			zipFile = new ZipFile(zpFile);
			for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				String strEntryName = entry.getName();

				// 防止可能存在"\"的情况， 统一转换为File.separator，即"/"
				if(null != strEntryName) {
					strEntryName = strEntryName.replace("\\", File.separator);
				}
				
				// 如果输入的strUnzipFileName不为空，直接作为输出的文件名称
				if(!TextUtils.isEmpty(strUnzipFileName) && !entry.isDirectory()) {
					// With a fixed name, every file entry is written to the same path, so in an
					// archive with several files the last file entry wins; folders keep their names.
					strEntryName = strUnzipFileName;
				}
				
				if (entry.isDirectory()) {
					// 文件夹的情况
					File tmp = new File(strDstPath + File.separator + strEntryName);
					// An entry that resolves outside the destination stops the whole extraction
					// with false, and files already written are kept.
					if (!isInsideDir(destDir, tmp)) {
						return false;
					}
					if(!tmp.exists()) {
						tmp.mkdirs();
					}
				} else {
					// 文件的情况
					in = zipFile.getInputStream(entry);
					CheckedInputStream checkIn = new CheckedInputStream(in, new CRC32());	
					
					// ZipFile has already decoded the name (UTF-8), so the path is used as it is.
					String tmpString = strDstPath + File.separator + strEntryName;
					File mFile = new File(tmpString);
					if (!isInsideDir(destDir, mFile)) {
						return false;
					}
					
					// 如果上层目录不存在，就新建目录；如果目标文件不存在，就新建文件
					if (!mFile.exists()) { 	
						File parentDir = mFile.getParentFile();
						if (!parentDir.exists()) {						
							parentDir.mkdirs();
						}
						mFile.createNewFile();
					}

					out = new FileOutputStream(mFile);
					byte buffer[] = new byte[4096];
					// The copy is driven by the entry's declared uncompressed size and reads at
					// most 4096 bytes at a time, so a 10000-byte entry takes at least three reads.
					long len = entry.getSize();
					
					while (len > 0) {
						int numread = checkIn.read(buffer, 0, buffer.length);
						out.write(buffer, 0, numread);
						len = len - numread;
					}

					// The checksum covers every byte read through checkIn. On a mismatch the
					// streams are closed and false is returned, and the partly written file stays
					// in place.
					if (entry.getCrc() != checkIn.getChecksum().getValue()) {
						closeQuietly(out);
						closeQuietly(in);
						return false; // 校验失败
					}
					closeQuietly(out);
					closeQuietly(in);
				}
			}
		} catch (Exception er) {
		    // Any I/O or ZIP error turns into false.
		    return false;
		} finally {
		    if(zipFile != null) {
		        try {
                    zipFile.close();
                } catch (Throwable e) {
                    if (DebugConfig.enabled) {
                        e.printStackTrace(); 
                    }
                }
		    }
			// This also closes the streams of an entry whose copy was cut short by an exception.
			closeQuietly(out);
			closeQuietly(in);
		}
		
		return true;
	}
}
