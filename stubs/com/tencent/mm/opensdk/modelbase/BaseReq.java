/*
 * Stand-in for the WeChat open SDK's request base (com.tencent.mm.opensdk.modelbase.BaseReq): a
 * request goes to the WeChat app as intent extras written by toBundle.
 */
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt("_wxapi_command_type", getType());
        bundle.putString("_wxapi_basereq_transaction", transaction);
    }
}
