package com.lanvelor.fnsdk.core.share;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.lanvelor.fnsdk.share.wechat.ImageUtil;

import java.io.File;

/**
 * Helpers shared by the share channels: a target's icon, thumbnail bytes for WeChat and a
 * permission check.
 */
public class ShareUtil {
    /**
     * Images are decoded at about this size before they are turned into thumbnail bytes.
     */
    private static final int THUMB_SIZE = 240;

    /**
     * The icon of a target is the drawable "fn_share_" + target in the app's resources, for
     * example fn_share_qq_zone; null for a target without one.
     */
    public static Bitmap getShareIcon(Context context, String target) {
        int id = context.getResources().getIdentifier("fn_share_" + target, "drawable", context.getPackageName());
        if (id == 0) {
            return null;
        }
        return BitmapFactory.decodeResource(context.getResources(), id);
    }

    /**
     * A link's thumbnail is cut square.
     */
    public static byte[] getBitmapByteArrayFit32kForShareLink(Context context, String path) {
        return getBitmapByteArrayFit32k(context, path, true);
    }

    /**
     * Thumbnail bytes under 32 KB from the image file at path, cut square when clip is set; null
     * when path names no image file.
     */
    public static byte[] getBitmapByteArrayFit32k(Context context, String path, boolean clip) {
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / THUMB_SIZE);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        if (clip) {
            int side = Math.min(THUMB_SIZE, Math.min(bitmap.getWidth(), bitmap.getHeight()));
            bitmap = ImageUtil.resizeImage(bitmap, side, side, true);
        }
        return ImageUtil.getBitmapByteArrayFit32k(bitmap);
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
