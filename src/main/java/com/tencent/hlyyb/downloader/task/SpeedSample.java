/*
 * Bytes received in one SpeedMeter update, with their age in ms.
 */
package com.tencent.hlyyb.downloader.task;

final class SpeedSample {
    int bytes;
    int age = 0;

    SpeedSample(int bytes) {
        this.bytes = bytes;
    }
}
