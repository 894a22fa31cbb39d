/*
 * Stand-in for the WeChat open SDK's jump to an official account's profile
 * (com.tencent.mm.opensdk.modelbiz.JumpToBizProfile): the request, of type 7.
 */
package com.tencent.mm.opensdk.modelbiz;

import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class JumpToBizProfile {
    public static class Req extends BaseReq {
        public String toUserName;
        public String extMsg;
        public int profileType;

        @Override
        public int getType() {
            return 7;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("_wxapi_bizprofile_user", toUserName);
            bundle.putString("_wxapi_bizprofile_ext", extMsg);
            bundle.putInt("_wxapi_bizprofile_type", profileType);
        }
    }
}
