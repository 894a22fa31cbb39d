/*
 * The RafStream a worker task reads one entry through: selectEntry puts it at the entry's first
 * byte and setSize limits it to the entry's length.
 */
package com.tencent.yybsdk.apkpatch.stream;

import com.tencent.yybsdk.apkpatch.io.RafStream;

import java.io.IOException;

public class EntryStream extends RafStream {
    public EntryStream(String path) throws IOException {
        super(path);
    }

    /**
     * entryStart is the offset of the entry's data in the file.
     */
    public void selectEntry(int entryStart) throws IOException {
        seek(entryStart);
    }

    public void setSize(int size) {
        setLimit(size);
    }
}
