/*
 * Turns text and bundles into simpler forms: an int parsed with a fallback, and a Vector of KVPair
 * string pairs built from a Bundle's entries.
 */
package com.tencent.ysdk.libware.util;

import android.os.Bundle;

import com.tencent.ysdk.framework.common.KVPair;

import java.util.Iterator;
import java.util.Vector;

public class BundleUtil {

    /**
     * Returns defaultValue when StringUtil.isEmpty accepts the input or parsing throws, e.g. "12a"
     * gives the default after the stack trace is printed.
     */
    public static int parseIntOrDefault(String value, int defaultValue) {
        int result = defaultValue;

        if(!StringUtil.isEmpty(value)) {
            try {
                result = Integer.parseInt(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public static Vector bundleToPairs(Bundle data) {

        Vector<KVPair> result = new Vector<KVPair>();
        if(data != null) {
            Iterator iterator = data.keySet().iterator();
            while (iterator.hasNext()) {
                KVPair pair = new KVPair();
                pair.key = (String)iterator.next();
                Object value = data.get(pair.key);
                // Keys mapped to null are dropped, so the Vector can hold fewer pairs than the
                // bundle has keys; a null bundle yields an empty Vector.
                if (value != null) {
                    pair.value = value.toString();
                    result.add(pair);
                }
            }
        }
        return result;
    }
}
