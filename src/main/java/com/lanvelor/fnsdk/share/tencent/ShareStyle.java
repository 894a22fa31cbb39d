package com.lanvelor.fnsdk.share.tencent;

/**
 * How a QQ share is built; travels to TCEntryActivity in its intent.
 */
public enum ShareStyle {
    TEXT, LINK, IMAGE, IMAGEURL
}
