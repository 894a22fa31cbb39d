package com.lanvelor.fnsdk.core.share;

/**
 * The game's share callback; a channel reports one of the three for each share.
 */
public interface FNShareListener {
    void onSucceed(FNShareItem item);

    void onFail(FNShareItem item, String error);

    void onCancel(FNShareItem item);
}
