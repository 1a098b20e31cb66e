/*
 * WeChat SDK callback screen for payment. It broadcasts the pay result as
 * com.pelverex.ai.WX_PAY_RESULT (extra errCode, 0 = paid, -2 = cancelled) for the checkout
 * screen's DispatchingReceiver (kind 4) and closes at once.
 */
package com.pelverex.ai.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelverex.ai.service.WeChatLoginManager;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * Each SDK callback reaches this handler. handle() passes the intent to the shared IWXAPI, and any
 * request or response closes the screen after it is handled.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The intent is stored so that getIntent() returns the latest callback when an existing
        // instance receives a new one.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // The shared IWXAPI comes from WeChatLoginManager. If it is not initialised, or
        // handleIntent reports the intent as not handled, the screen closes without a callback.
        IWXAPI api = WeChatLoginManager.getInstance().api;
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
        // Only pay responses are broadcast. Any other response type just closes the screen.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Log.d("WXPayEntryActivity", "onResp: errCode=" + resp.errCode + ", errStr=" + resp.errStr);
            Intent result = new Intent("com.pelverex.ai.WX_PAY_RESULT");
            // Setting the package limits delivery of the broadcast to receivers in this app.
            result.setPackage(getPackageName());
            result.putExtra("errCode", resp.errCode);
            result.putExtra("errStr", resp.errStr);
            sendBroadcast(result);
        }
        finish();
    }
}
