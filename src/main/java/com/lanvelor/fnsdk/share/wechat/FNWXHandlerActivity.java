/*
 * Receives WeChat's result intents and hands them to ShareWechatCallback, closing the activity
 * when the callback claims the intent. An intent arriving at creation, as a new intent or as an
 * activity result takes the same route, and any intent the callback does not claim falls through
 * to normal Activity handling; at creation or as a new intent it then goes to the platform
 * (YSDKApi.handleIntent), which closes the activity when it claims it. The content is a bare view
 * that closes the activity on any touch.
 */
package com.lanvelor.fnsdk.share.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.lanvelor.fnsdk.core.LogUtil;
import com.tencent.ysdk.api.YSDKApi;

import java.lang.reflect.Method;

public class FNWXHandlerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.i("wx cb onCreate");

        // 点击任意位置关闭
        final View view = new View(this);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                finish();
                return false;
            }
        });
        setContentView(view);

        if (ShareWechatCallback.getInstance().handleWeixin(getIntent())) {
            // The runtime class may provide a public doOnCreate(Bundle), found by reflection;
            // either way the activity then finishes.
            boolean hasSucc = invoke(this, "doOnCreate", new Class[]{Bundle.class}, new Object[]{savedInstanceState});
            // if doOnCreate was invoked, do not call super, else call super
            if (!hasSucc) {
                super.onCreate(savedInstanceState);
            }
            finish();
        } else {
            super.onCreate(savedInstanceState);
            // 非FN分享的回应（平台的微信登录和图片分享）交给平台
            if (YSDKApi.handleIntent(getIntent())) {
                finish();
            }
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogUtil.i("wx cb onNewIntent");
        if (ShareWechatCallback.getInstance().handleWeixin(intent)) {
            finish();
        } else {
            super.onNewIntent(intent);
            if (YSDKApi.handleIntent(intent)) {
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.i("wx cb onActivityResult");
        if (ShareWechatCallback.getInstance().handleWeixin(data)) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.i("wx onResume");
    }

    /**
     * Returns true only when the method is found and called without throwing; getMethod finds only
     * public methods, inherited ones included.
     */
    private boolean invoke(Object object, String methodName, Class<?>[] parameterTypes, Object[] parameters) {
        try {
            Method method = object.getClass().getMethod(methodName, parameterTypes);
            method.invoke(object, parameters);
            return true;
        } catch (Exception e) {
            LogUtil.i("invoke err: " + e.getMessage());
        }
        return false;
    }
}
