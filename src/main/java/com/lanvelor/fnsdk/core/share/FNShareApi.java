package com.lanvelor.fnsdk.core.share;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.List;

/**
 * One share channel. The game calls init, offers getSurportList with getName and getIcon, asks
 * checkShare before share, and calls release when done.
 */
public interface FNShareApi {
    void init(Activity activity);

    boolean isSurport(String target);

    List<String> getSurportList();

    String getName(String target);

    Bitmap getIcon(String target);

    /**
     * False, with a toast, when the target's app is not installed.
     */
    boolean checkShare(String target);

    void share(Activity activity, String target, FNShareItem item, FNShareListener listener);

    void release(Activity activity);
}
