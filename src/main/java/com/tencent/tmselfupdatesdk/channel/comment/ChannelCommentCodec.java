/*
 * Copies the ZIP comment of one APK onto the end-of-central-directory record of another, replacing
 * its comment in place.
 */
package com.tencent.tmselfupdatesdk.channel.comment;

import com.tencent.tmselfupdatesdk.codec.ShortValue;
import com.tencent.yybsdk.apkpatch.util.ZipUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.ZipFile;

/**
 * 渠道号保存在 APK 的 ZIP 注释中（目录结束记录 EOCD 之后，长度在 EOCD 偏移 20 处，2 字节小端）。
 */
public final class ChannelCommentCodec {

	/**
	 * 把旧包的注释（渠道号）写进新包的 EOCD，替换新包原有的注释。
	 *
	 * @return 写入成功返回 true；任一文件找不到 EOCD 或读写失败返回 false
	 */
	public static boolean writeOldCommentToNewFile(String oldApk, String newApk) {
		long oldEocd = ZipUtils.findEocdOffset(oldApk);
		long newEocd = ZipUtils.findEocdOffset(newApk);
		// A negative offset means no record was found, and then neither file is opened.
		if (oldEocd < 0 || newEocd < 0) {
			return false;
		}
		try (RandomAccessFile in = new RandomAccessFile(oldApk, "r"); RandomAccessFile out = new RandomAccessFile(newApk, "rw")) {
			byte[] length = new byte[2];
			in.seek(oldEocd + ZipFile.ENDCOM);
			in.readFully(length);
			byte[] comment = new byte[new ShortValue(length).getValue()];
			in.readFully(comment);
			out.seek(newEocd + ZipFile.ENDCOM);
			out.write(length);
			out.write(comment);
			// ENDHDR is the fixed 22-byte record size, so the file is cut to end right after the
			// new comment; with an 8-byte comment it ends at newEocd + 30, which drops any tail
			// left by a longer old comment.
			out.setLength(newEocd + ZipFile.ENDHDR + comment.length);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
