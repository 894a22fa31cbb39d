package com.lanvelor.fnsdk.share.tencent;

/**
 * Where a QQ share goes; travels to TCEntryActivity in its intent.
 */
public enum ShareTarget {
    QQ, QQZONE
}
