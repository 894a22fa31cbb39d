/*
 * Returns a random int between min and max by rounding a scaled random double.
 */
package com.tencent.ysdk.libware.util;

public class RandomUtil {
    /**
     * 产生min到max之间的一个int类型的随机数……包括min和max
     *
     * @param min    最小的一个随机数
     * @param max    最大的一个随机数
     * @return r     int类型的随机数
     */
    public static int randomInt(int min, int max) {
        // For min 1 and max 3, bound lies in [0.5, 3.5) and rounding yields 1, 2 or 3 equally often.
        double bound = (max - min + 1) * Math.random() + min - 0.5;
        return (int)Math.round(bound);
    }
}
