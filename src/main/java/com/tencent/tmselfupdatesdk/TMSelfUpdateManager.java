package com.tencent.tmselfupdatesdk;

import com.tencent.tmassistantbase.util.ContextHolder;
import com.tencent.tmselfupdatesdk.entry.TMSelfUpdateManagerImpl;
import com.tencent.tmselfupdatesdk.patch.PatchInfo;
import com.tencent.tmselfupdatesdk.patch.PatchManager;
import com.tencent.tmselfupdatesdk.util.Reflection;

/**
 * The self-update SDK's entry in use: the loaded hot patch's TMSelfUpdateManagerImpl, else the
 * built-in one.
 */
public class TMSelfUpdateManager {
    private static TMSelfUpdateManager instance;
    Object entry;

    public static synchronized TMSelfUpdateManager getInstance() {
        if (instance == null) {
            instance = new TMSelfUpdateManager();
        }
        return instance;
    }

    /** Takes the entry again from PatchManager, which drops a patch that was rolled back or failed. */
    public void reInit() {
        final PatchInfo patchInfo = PatchManager.getInstance().getPatchInfo(ContextHolder.getInstance().getContext());
        if (patchInfo != null && patchInfo.loaderInfo != null) {
            this.entry = Reflection.forClass(patchInfo.loaderInfo.entryClass).call("getInstance").getTarget();
        }
        else {
            this.entry = TMSelfUpdateManagerImpl.getInstance();
        }
    }
}
