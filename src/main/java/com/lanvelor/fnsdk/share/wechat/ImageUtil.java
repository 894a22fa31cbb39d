/*
 * Static helpers that move images between files, content URIs, URLs, Bitmaps and compressed bytes
 * for the WeChat share code. Decoding uses MediaStore or BitmapFactory, and scaling goes through
 * resizeImage or resizeImage0. getBitmapByteArrayFit32k chains resizeImage with bitmapToByte to
 * shrink a thumbnail below 32768 bytes. No state is shared, and failures mostly come back as null
 * or false after a printed stack trace.
 */
package com.lanvelor.fnsdk.share.wechat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.lanvelor.fnsdk.core.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;

public class ImageUtil {
	public static byte[] readFromFile(String strPath) {
		return readFromFile(strPath, 0, -1);
	}
	
	/**
	 * Returns len bytes from offset, or null for a null path, a missing file or a range outside
	 * the file. A len of -1 becomes the file length, so only offset 0 can pass with it: offset 10
	 * on a 100-byte file gives 10 + 100 > 100 and null.
	 */
	public static byte[] readFromFile(String strPath, int offset, int len) {
		if(strPath == null)
			return null;
		
		byte[] data = null;
		File file = new File(strPath);
		if(!file.exists())
			return null;
		
		if(len == -1) {
			len = (int)file.length();
		}
		
		if(offset < 0) {
			LogUtil.e("readFromFile invalid offset:" + offset);
			return null;
		}
		
		if(len <= 0) {
			LogUtil.e("readFromFile invalid len:" + len);
			return null;
		}
		
		if((offset + len) > (int)file.length()) {
			LogUtil.e("readFromFile invalid file len:" + file.length());
			return null;
		}
		
		try {
			RandomAccessFile rs = new RandomAccessFile(strPath, "r");
			data = new byte[len];
			rs.seek(offset);
			rs.readFully(data);
			rs.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}	
	
	
	public static Bitmap getBitmapFromUri(Uri uri, Context context) {
        Bitmap bitmap = null;
        try {
            // 读取uri所在的图片
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
        } catch (Exception e) {
        	Log.e("sdk",e.getMessage());
        	Log.e("sdk","目录为："+uri);       	
            e.printStackTrace();
        }
        return bitmap;
    }
	
    public static String getImagePathFromUri(Uri uri, Context ctx) {  
    	String res = null;  
    	Cursor cursor = null;
    	try {
        	cursor = ctx.getContentResolver().query(uri, null, null, null, null);

	        if (cursor.moveToFirst()) {
	            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);  
	            res = cursor.getString(column_index);  
	        }  
    	} catch(Exception e) {
    		e.printStackTrace();
    	} finally {
    		if (cursor != null)
    			cursor.close();
    	}
    	 
        if (res == null || res.trim().length() == 0) {   
            res = uri.toString();   
            if(res != null) {
            	res = res.replace("file://", "");
            }
        }

        return res;  
    }
    
    
    /**
     * Without autoClip, the side with the larger ratio sets the scale and the other side is
     * recomputed to keep the aspect. For example, 400×200 into 100×100 gives ratios 2 and 4, so
     * newHeight = 200×100/400 = 50 and the output is 100×50. With autoClip, dx or dy trims equal
     * margins from both source edges before scaling, and both are clamped at zero so the crop
     * starts inside the bitmap.
     */
    public static Bitmap resizeImage(Bitmap bm, int newWidth, int newHeight, boolean autoClip){
    	// 获得图片的宽高 
    	int width = bm.getWidth(); 
    	int height = bm.getHeight(); 

		int dx = 0;
		int dy = 0;
    	double heightRatio = height * 1.0 / newHeight;
    	double widthRatio = width * 1.0 / newWidth;
    	if(autoClip)
    	{
			if(heightRatio > widthRatio)
			{
				dy = (int)(height - newHeight * widthRatio)/2;
				newHeight = (int)(height * (newWidth * 1.0) / width);
			}
			else
			{
				dx = (int)(width - newWidth * heightRatio)/2;
				newWidth = (int)(width * (newHeight * 1.0) / height);
			}
		}
		else
		{
			if(heightRatio < widthRatio)
			{
				newHeight = (int)(height * (newWidth * 1.0) / width);
			}
			else
			{
				newWidth = (int)(width * (newHeight * 1.0) / height);
			}
		}
		if(dx < 0)
			dx = 0;
		if(dy < 0)
			dy = 0;

		// 计算缩放比例 
    	float scaleWidth = ((float) newWidth) / width; 
    	float scaleHeight = ((float) newHeight) / height; 
    	// 取得想要缩放的matrix参数 
    	Matrix matrix = new Matrix(); 
    	matrix.postScale(scaleWidth, scaleHeight); 
    	// 得到新的图片
		bm = Bitmap.createBitmap(bm, dx, dy, width-dx*2, height-dy*2, matrix, false);
    	return bm; 
    }

    /**
     * Same contract, but driven by the width/height aspect. A target wider than the source clips
     * rows at top and bottom, otherwise columns at left and right. Without clipping the other side
     * follows the aspect, so 400×200 into 100×100 gives newHeight = 100/2 = 50.
     */
    public static Bitmap resizeImage0(Bitmap bm, int newWidth, int newHeight, boolean autoClip) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        int dx = 0;
        int dy = 0;
        float srcRatio = width*1.0f/height;
        float desRatio = newWidth*1.0f/newHeight;
        if(desRatio > srcRatio) {
            if(autoClip) {
                dy = (int)((height - width/desRatio)/2);
            } else {
                newWidth = (int)(newHeight*srcRatio);
            }
        } else {
            if(autoClip) {
                dx = (int)((width - height*desRatio)/2);
            } else {
                newHeight = (int)(newWidth/srcRatio);
            }
        }

        float dw = ((float) newWidth) / (width-dx*2);
        float dh = ((float) newHeight) / (height-dy*2);
        Matrix m = new Matrix();
        m.postScale(dw, dh);

        bm = Bitmap.createBitmap(bm, dx, dy, width-dx*2, height-dy*2, m, false);
        return bm;
    }
    
    public static boolean saveBitmap(Bitmap bitmap, String strPath) {
    	return saveBitmap(bitmap, strPath, 90);
    }
    
    /**
     * The lowercased path ending chooses the encoder: "jpg" and "bmp" give JPEG, and anything
     * else, "jpeg" included, gives PNG. False means the file could not be opened or written.
     */
    public static boolean saveBitmap(Bitmap bitmap, String strPath, int quality) {
		try {
			FileOutputStream out = new FileOutputStream(strPath);
			if(out != null) {
				CompressFormat format = CompressFormat.PNG;
				strPath = strPath.toLowerCase();
				if(strPath.endsWith("jpg"))
					format = CompressFormat.JPEG;
				else if(strPath.endsWith("bmp"))
					format = CompressFormat.JPEG;
				
				bitmap.compress(format, quality, out);
				out.flush();
				out.close();
				return true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
    }
    
    public static boolean saveToFile(byte[] data, String strPath) {
		try {
			FileOutputStream out = new FileOutputStream(strPath);
			if(out != null) {
				out.write(data);
				out.flush();
				out.close();
				return true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
    }

    /**
     * JPEG at quality 50; getBitmapByteArrayFit32k measures sizes with this encoding.
     */
    public static byte[] bitmapToByte(Bitmap bitmap) {
    	return bitmapToByte(bitmap, CompressFormat.JPEG, 50);
    }
    
    /**
     * Only a path ending in "png" selects PNG.
     */
    public static byte[] bitmapToByte(Bitmap bitmap, String strPath, int quality) {
    	CompressFormat format = CompressFormat.JPEG;
    	
    	strPath = strPath.toLowerCase();
    	if(strPath.endsWith("png"))
    		format = CompressFormat.PNG;
    	
    	return bitmapToByte(bitmap, format, quality);
    }
    
    public static byte[] bitmapToByte(Bitmap bitmap, CompressFormat format, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(format, quality, out);
		byte[] data = out.toByteArray();
		
		try {
			out.close();
		} catch(Exception e) {}
		
		return data;
    }
    
    /**
     * Produces bytes for the 32768-byte thumbnail limit that ShareWechat checks. A bitmap whose
     * raw pixel size is already below the limit is encoded once and returned if small enough.
     * Otherwise it is clipped to squares from 144 down to 48 pixels, each encoded and then
     * recycled unless it is srcBmp itself (an unchanged size), stopping at the first result under
     * the limit. If none fits, the 48-pixel bytes are returned.
     */
    @SuppressLint("NewApi") 
    public static byte[] getBitmapByteArrayFit32k(Bitmap srcBmp) {
	    if(srcBmp == null)
	    	return null;
	    
	    byte[] data;
	    long tim = System.currentTimeMillis();
	    if(srcBmp.getByteCount() < 32768) {
	    	data = bitmapToByte(srcBmp);
	    	if(data == null || data.length < 32768)
	    		return data;
	    }
		    
		int sizes[] = {144, 128, 114, 96, 72, 64, 48};
		data = null;
	    for(int i = 0; i < sizes.length; i++) {
	    	Bitmap curBmp = resizeImage(srcBmp, sizes[i], sizes[i], true);
	    	data = bitmapToByte(curBmp);
	    	
			if(curBmp != null && curBmp != srcBmp) {
				if(!curBmp.isRecycled())
					curBmp.recycle();
			}
			
			LogUtil.i("extract " + sizes[i] + ", size = " + data.length);
	    	if(data == null || data.length < 32768)
	        	break;
	    }
	    
	    tim = System.currentTimeMillis() - tim;
	    LogUtil.i("extract use " + tim + "ms");
	    return data;
	}
	
	
	/**
	 * Decodes in two passes. The first pass reads bounds only, and inSampleSize becomes the larger
	 * rounded-up ratio, so 1000×500 requested as 200×200 gives rates 5 and 3 and a sample of 5.
	 * The stream is reopened because the bounds pass consumed it, and a failed open returns null.
	 */
	public static Bitmap getBitmapFromUrl(String strPath, int reqWidth, int reqHeight) {
		Bitmap bmp = null;
		InputStream is;
		try {
			is = new URL(strPath).openStream();
		} catch(Exception e) {
			return bmp;
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, options);
		
		int resW = options.outWidth;
		int resH = options.outHeight;
		int xRate = (int)Math.ceil(resW/(float)reqWidth);
		int yRate = (int)Math.ceil(resH/(float)reqHeight);
        if (xRate > 1 || yRate > 1) {
            if (xRate > yRate) {
            	options.inSampleSize = xRate;
            } else {
            	options.inSampleSize = yRate;
            }
        }

        // Reset before the second decode, or it would again yield bounds and no pixels.
        options.inJustDecodeBounds = false;
        if(is != null) {
        	try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
        }

        try {
        	is = new URL(strPath).openStream();
		} catch(Exception e) {
			return bmp;
		}
		
        // 真正解析图片
        bmp = BitmapFactory.decodeStream(is, null, options);
        try {
			is.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return bmp;
	}
}
