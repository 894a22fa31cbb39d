/*
 * Static helpers for the YYB channel: timestamp-plus-random ids, plain string files in app-private
 * and external storage, serialized LostOrder lists in both stores, and the device IMEI. Failures
 * are caught and printed or ignored, so readers return "" or an empty list, and writers return
 * normally even where IOException is declared. External files live in an fnsdk folder under the
 * external storage root. A list saved under a key is read back with the matching load method and
 * the same key. loadFromSDcard checks each class name met while deserializing through
 * isAllowedOrderClass.
 */
package com.lanvelor.fnsdk.platform;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import com.tencent.tmselfupdatesdk.util.ZipExtractor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Random;

import org.apache.http.util.EncodingUtils;

/**
 * 存储订单等基础类
 */
public class FNYybUtils {


    //获取唯一id：当前时间戳加6位随机字符
    static String getUniqueId(){
        // The result is the millisecond time as decimal digits followed by six random characters,
        // e.g. 1234567890123aB3xQ9, which is 19 characters when the time has 13 digits.
        String ret = "";
        Long currentTime = System.currentTimeMillis();//当前时间
        ret = "" + currentTime;
        ret += getRandomString(6);//放入6位的随机数
        return ret;
    }

    //生成一条随机的字符串
    private static String getRandomString(int n){
        String ret = "";

        //循环随机生成n位
        Random random = new Random();
        for (int i = 0;i < n;i ++){
            //固定是字符串或数字
            int choice = random.nextInt(3);
            switch (choice){
                case 0://大写

                    // Math.round over 65..90 yields 'A'..'Z'. The two end letters get half the
                    // weight of the inner ones, because only half a unit of the range rounds to
                    // each of them.
                    int asciiNum = (int) Math.round(Math.random() * 25 + (65));
                    ret += String.valueOf((char)asciiNum);
                    break;

                case 1://小写
                    // Same rounding over 97..122, giving 'a'..'z'.
                    asciiNum = (int) Math.round(Math.random() * 25 + (97));
                    ret += String.valueOf((char)asciiNum);
                    break;

                case 2:
                    ret += String.valueOf(new Random().nextInt(10));
                    break;
            }

        }
        return ret;
    }

    //文件存储
    public static void writeToFile(Context context,String fileName,String content){
        FileOutputStream outputStream = null;
        try {
            // MODE_PRIVATE replaces any existing content with this string.
            outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            // Encodes with the platform default charset, which is UTF-8 on Android and matches the
            // decoding in readFromFile.
            outputStream.write(content.getBytes());
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on the exception path too, so a stream opened before a failed write is still
            // handed to closeQuietly.
            ZipExtractor.closeQuietly(outputStream);
        }
    }

    public static String readFromFile(Context context,String fileName){
        FileInputStream in = null;
        String content = "";
        try {
            in = context.openFileInput(fileName);
            // available() is taken as the file size, and a single read is expected to fill the
            // buffer; a missing file throws, and the method returns "".
            int length = in.available();
            byte[] buffer = new byte[length];
            in.read(buffer);
            content = new String(buffer,"UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ZipExtractor.closeQuietly(in);
        }
        return content;
    }

    public static void clearFile(Context context,String name){
        FileOutputStream outputStream = null;
        try {
            outputStream = context.openFileOutput(name, Context.MODE_PRIVATE);
            // Truncates the file to zero bytes instead of deleting it.
            outputStream.write("".getBytes());
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ZipExtractor.closeQuietly(outputStream);
        }
    }

    //写到SD卡
    public static void writeFileSdcardFile(String fileName,String write_str) throws IOException {
        try {

            // mkdir creates only the last folder. Errors are printed and not thrown, despite the
            // throws clause.
            File basePath = new File(Environment.getExternalStorageDirectory() + "/fnsdk/");

            if (!basePath.exists()){
                basePath.mkdir();
            }

            File file = new File(basePath,fileName);

            if (!file.exists()){
                file.createNewFile();
            }

            // Overwrites the whole file.
            FileOutputStream fos = new FileOutputStream(file);

            byte [] bytes = write_str.getBytes();

            fos.write(bytes);

            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //从SD卡读取字符串
    public static String readFileSdcardFile(String fileName) throws IOException{
        String res="";
        try {

            File basePath = new File(Environment.getExternalStorageDirectory() + "/fnsdk/");

            if (!basePath.exists()){
                basePath.mkdir();
            }

            File file = new File(basePath,fileName);

            if (!file.exists()){
                // Reading a missing file creates it empty, so the first read returns "".
                file.createNewFile();
            }

            FileInputStream fin = new FileInputStream(file);

            int length = fin.available();

            byte [] buffer = new byte[length];
            fin.read(buffer);

            res = EncodingUtils.getString(buffer,"UTF-8");

            fin.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /* ----------- 以下为保存对象至本地内存 ---------------- */

    //保存至内存
    public static void saveToData(Context context, ArrayList<LostOrder> list,String key){

        //保存一个可序列化的对象（数组）
        FileOutputStream outStream = null;
        try {
            // key is used as the file name, and a new save replaces the old list.
            outStream = context.openFileOutput(key,context.MODE_PRIVATE);//当前为私有模式

            ObjectOutputStream outObj = new ObjectOutputStream(outStream);

            //写入
            outObj.writeObject(list);
            outObj.close();
            outStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ZipExtractor.closeQuietly(outStream);
        }
    }

    //从内存中读取
    public static ArrayList<LostOrder> loadFromData(Context context, String key){

        FileInputStream inputStream = null;
        ArrayList<LostOrder> ret = new ArrayList<>();

        try {
            inputStream = context.openFileInput(key);

            ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);

            // The cast only checks for ArrayList. A file holding another type throws
            // ClassCastException, which is caught, and the empty list created above is returned.
            ret = (ArrayList<LostOrder>) objectInputStream.readObject();

            objectInputStream.close();
            inputStream.close();

            // The finally block still runs after this return.
            return ret;
        } catch (Exception e) {
            //读取失败时返回空列表
        } finally {
            ZipExtractor.closeQuietly(inputStream);
        }

        return ret;
    }

    /* ----------- 以下为保存对象至外部存储 ---------------- */

    public static void saveToSDcard(Context context, ArrayList<LostOrder> list,String key){

        //保存一个可序列化的对象（数组）
        FileOutputStream outStream = null;

        try {
            File sdcard = Environment.getExternalStorageDirectory();

            File basePath = new File(sdcard + "/fnsdk/");

            if (!basePath.exists()){
               // mkdirs also creates missing parent folders, unlike the mkdir in
               // writeFileSdcardFile.
               basePath.mkdirs();
            }

            File file = new File(basePath,key);

            if (!file.exists()){
                file.createNewFile();
            }

            outStream = new FileOutputStream(file);

            ObjectOutputStream outObj = new ObjectOutputStream(outStream);

            //写入
            outObj.writeObject(list);
            outObj.close();
            outStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ZipExtractor.closeQuietly(outStream);
        }
    }

    //从SD卡读取
    public static ArrayList<LostOrder> loadFromSDcard(Context context, String key){

        FileInputStream inputStream = null;
        ArrayList<LostOrder> ret = new ArrayList<>();

        try {
            File sdcard = Environment.getExternalStorageDirectory();
            File basePath = new File(sdcard + "/fnsdk/");

            if (!basePath.exists()){
                basePath.mkdirs();
            }

            File file = new File(basePath,key);

            // A missing file returns the empty list without creating the file.
            if (file.exists()) {

                inputStream = new FileInputStream(file);

                ObjectInputStream objectInputStream = new ObjectInputStream(inputStream) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        // Called for each class descriptor in the stream. A rejected name aborts
                        // readObject, the exception is caught, and the empty list is returned.
                        if (!isAllowedOrderClass(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "unexpected class");
                        }
                        return super.resolveClass(desc);
                    }
                };

                ret = (ArrayList<LostOrder>) objectInputStream.readObject();

                objectInputStream.close();
                inputStream.close();

                return ret;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ZipExtractor.closeQuietly(inputStream);
        }

        return ret;
    }

    private static boolean isAllowedOrderClass(String name) {
        // Strips array brackets and the element marker, e.g. "[Ljava.lang.Object;" becomes
        // "java.lang.Object" and "[[I" becomes "I". An array name whose base is one letter is a
        // primitive array and is accepted; other names must lie in java.lang, java.util or the
        // com.lanvelor.fnsdk packages.
        String base = name.replaceFirst("^\\[+L?", "").replace(";", "");
        if (name.startsWith("[") && base.length() == 1) {
            return true;
        }
        return base.startsWith("java.lang.") || base.startsWith("java.util.")
                || base.startsWith("com.lanvelor.fnsdk.");
    }

    /**
     * 获取本机的IMEI
     * @param act
     * @return
     */
    static String getIMEI(Activity act){

        try {
            TelephonyManager tm = (TelephonyManager)act.getSystemService(Context.TELEPHONY_SERVICE);

            // 权限
            if (ActivityCompat.checkSelfPermission(act,Manifest.permission.READ_PHONE_STATE)
                    ==  PackageManager.PERMISSION_GRANTED){
                return tm.getDeviceId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
