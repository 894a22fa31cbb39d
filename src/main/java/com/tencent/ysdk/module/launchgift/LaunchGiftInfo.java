package com.tencent.ysdk.module.launchgift;

import android.app.Activity;
import android.content.Intent;

import com.tencent.ysdk.framework.YsdkContext;

/**
 * What the app store hands the game when it launches it: the extras "yyb_guid" (the store's id of
 * the device) and "game_uid" of the game activity's intent; empty when the game was not started by
 * the store.
 */
public class LaunchGiftInfo {

    public static String getYybGuid() {
        return getLaunchExtra("yyb_guid");
    }

    public static String getGameUid() {
        return getLaunchExtra("game_uid");
    }

    private static String getLaunchExtra(String key) {
        Activity activity = YsdkContext.getInstance().getActivity();
        Intent intent = activity == null ? null : activity.getIntent();
        String value = intent == null ? null : intent.getStringExtra(key);
        return value == null ? "" : value;
    }
}
