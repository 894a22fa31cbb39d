package com.lanvelor.fnsdk.core.share;

import java.util.HashMap;
import java.util.Map;

/**
 * What a game shares. The text fields start empty and are never null; a channel picks the share
 * type from the first one that is filled and writes it to shareType. Extra values (such as
 * "extInfo") go by key.
 */
public class FNShareItem {
    public String title = "";
    public String desc = "";
    public String link = "";
    public String imageUrl = "";
    public String imagePath = "";
    public String thumbPath = "";
    public String shareType = "";

    private final Map<String, String> mExtras = new HashMap<String, String>();

    public void put(String key, String value) {
        mExtras.put(key, value);
    }

    public String get(String key) {
        return mExtras.get(key);
    }

    @Override
    public String toString() {
        return "FNShareItem{shareType=" + shareType + ", title=" + title + ", desc=" + desc + ", link=" + link
                + ", imageUrl=" + imageUrl + ", imagePath=" + imagePath + ", thumbPath=" + thumbPath
                + ", extras=" + mExtras + "}";
    }
}
