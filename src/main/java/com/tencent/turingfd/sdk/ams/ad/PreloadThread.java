/*
 * For request type 1: obtains the result once in the background after init, so that
 * getTuringDID finds it in memory.
 */
package com.tencent.turingfd.sdk.ams.ad;

public class PreloadThread extends Thread {
    private final TuringIdManager manager;

    public PreloadThread(TuringIdManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        TuringIdManager.loadDidResult(manager, TuringIdManager.getConfig(manager).getContext());
    }
}
