package com.lanvelor.fnsdk.share.tencent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The translucent screen a QQ share runs in: TencentShare starts it with the target and style, it
 * hands them back to TencentShare, and the QQ app's answer comes back to it as an activity result.
 * TencentShare closes it when the share ends.
 */
public class TCEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        ShareTarget target = (ShareTarget) intent.getSerializableExtra("share_target");
        ShareStyle style = (ShareStyle) intent.getSerializableExtra("share_style");
        TencentShare.getInstance().shareFromTCEntryActivity(this, target, style);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        TencentShare.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
