package com.lanvelor.fnsdk.core.share;

import java.util.ArrayList;
import java.util.List;

/**
 * Records what a share's caller hears: "succ <title>", "fail <error>" or "cancel".
 */
public class RecordingShareListener implements FNShareListener {
    public final List<String> heard = new ArrayList<String>();

    @Override
    public void onSucceed(FNShareItem item) {
        heard.add("succ " + item.title);
    }

    @Override
    public void onFail(FNShareItem item, String error) {
        heard.add("fail " + error);
    }

    @Override
    public void onCancel(FNShareItem item) {
        heard.add("cancel");
    }
}
