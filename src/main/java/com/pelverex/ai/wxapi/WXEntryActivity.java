/*
 * WeChat SDK callback screen for sign-in. It hands the SendAuth result to WeChatLoginManager and
 * closes at once: the code goes to wxState, a failure's errCode to retryCount, and
 * LoginActivity.onResume reads and clears them.
 */
package com.pelverex.ai.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelverex.ai.service.WeChatLoginManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        IWXAPI api = WeChatLoginManager.getInstance().api;
        // Without an initialised SDK nothing can be parsed; the screen just closes.
        if (api == null || !api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        WeChatLoginManager manager = WeChatLoginManager.getInstance();
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            Log.d("WeChatLoginManager", "onResp: errCode=" + authResp.errCode);
            if (authResp.errCode == BaseResp.ErrCode.ERR_OK) {
                manager.wxState = authResp.code;
            } else {
                manager.retryCount = authResp.errCode;
            }
        }
        finish();
    }
}
