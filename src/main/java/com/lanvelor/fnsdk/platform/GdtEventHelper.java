/*
 * Records the first-login time in a private preference file and decides whether a purchase should
 * be reported. saveFirstLoginTime writes the time once. When FNConfigYYB.isLogPayJustFirstDay is
 * set, isNeedPostPurchase compares the calendar day of that time with today's; otherwise it allows
 * every report.
 */
package com.lanvelor.fnsdk.platform;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvelor.fnsdk.core.LogUtil;

import java.sql.Date;
import java.text.SimpleDateFormat;

class GdtEventHelper {

    /**
     * saveFirstLoginTime and getFirstLoginTime must use this same file and key.
     */
    private static final String SP_FILE_NAME = "fngdt";
    private static final String SP_KEY_FIRST_LOGIN = "flogin";


    /**
     * 是否需要上报付费
     * isLogPayJustFirstDay为true：只统计首次登陆当天；false：有多少次付费统计多少次
     *
     * @return
     */
    static boolean isNeedPostPurchase(Context context) {
        if (FNConfigYYB.isLogPayJustFirstDay) {
            long fLoginTime = getFirstLoginTime(context);
            LogUtil.i("首次登录时间：" + fLoginTime);
            boolean bIsFirst =  isFirstLoginDay(new Date(fLoginTime));
            LogUtil.i("是否是第一次登陆的日子:" + bIsFirst);
            return bIsFirst;
        }
        return true;
    }


    /**
     * 保存第一次登录时间
     */
    static void saveFirstLoginTime(Context context) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
            if (sp != null) {
                long fLoginTime = sp.getLong(SP_KEY_FIRST_LOGIN, -1);
                // A missing or non-positive value counts as unsaved, so the first call stores the
                // current time and later calls keep it.
                if (fLoginTime <= 0) {
                    fLoginTime = System.currentTimeMillis();
                    // apply updates the in-memory value at once and writes to disk in the
                    // background.
                    sp.edit().putLong(SP_KEY_FIRST_LOGIN, fLoginTime).apply();
                    LogUtil.i("first login save time:" + fLoginTime);
                }
            }

        }
    }

    /**
     * 判断是否是一天内的
     * @return
     */
    private static boolean isFirstLoginDay(Date firstLogin) {
        Date now  = new Date(System.currentTimeMillis());
        long day = System.currentTimeMillis();
        LogUtil.i("day:" + day);
        // Days are compared in the device's default time zone, e.g. a first login at 23:50 and a
        // pay at 00:10 the next night give different strings and return false.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");

        String nowDay = fmt.format(now);
        String firstDay  = fmt.format(firstLogin);

        LogUtil.i("day:" + firstDay+",nowDay:"+nowDay);

        return firstDay.equals(nowDay);
    }

    /**
     * 获取第一次登录时间
     * @param context
     */
    private static long getFirstLoginTime(Context context) {
        // Negative results mean no stored time: -1 unsaved, -2 null context, -3 no preferences.
        // Each formats to a day at the epoch, which does not equal today, so no pay is reported.
        long ret = -3;
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
            if (sp != null) {
                return sp.getLong(SP_KEY_FIRST_LOGIN, -1);
            }
        }else {
            ret = -2;
        }

        return ret;

    }
}
