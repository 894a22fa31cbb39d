/*
 * Hears bspatch finish new entries: index is the last entry whose data is now complete in the
 * new-entry file; every entry before it is complete too.
 */
package com.tencent.yybsdk.apkpatch.bsdiff;

public interface BspatchListener {
    void onProgress(int index);
}
