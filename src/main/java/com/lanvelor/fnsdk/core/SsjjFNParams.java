package com.lanvelor.fnsdk.core;

import java.util.HashMap;
import java.util.Map;

/**
 * The values a game hands to a special command: strings and objects, each by key. A missing key
 * gives null.
 */
public class SsjjFNParams {
    private final Map<String, String> mValues = new HashMap<String, String>();
    private final Map<String, Object> mObjs = new HashMap<String, Object>();

    public void put(String key, String value) {
        mValues.put(key, value);
    }

    public String get(String key) {
        return mValues.get(key);
    }

    public void putObj(String key, Object obj) {
        mObjs.put(key, obj);
    }

    public Object getObj(String key) {
        return mObjs.get(key);
    }
}
