/*
 * Stand-in for the WeChat open SDK's sign-in (com.tencent.mm.opensdk.modelmsg.SendAuth): the
 * request (the scope asked for) and the WeChat app's answer, both of type 1. The answer carries the
 * user's open id and a code as the extras "_wxapi_sendauth_resp_openid" and
 * "_wxapi_sendauth_resp_token".
 */
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class SendAuth {
    public static final int TYPE = 1;

    public static class Req extends BaseReq {
        public String scope;

        @Override
        public int getType() {
            return TYPE;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("_wxapi_sendauth_req_scope", scope);
        }
    }

    public static class Resp extends BaseResp {
        public String openId;
        public String code;

        @Override
        public int getType() {
            return TYPE;
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            openId = bundle.getString("_wxapi_sendauth_resp_openid");
            code = bundle.getString("_wxapi_sendauth_resp_token");
        }
    }
}
