/*
 * Request outcome callback bound to the App: the mode picks what the outcome is about. Mode 26 is
 * the reply to a declined room invitation, whose outcome is only logged.
 */
package response;

import android.util.Log;

import com.pelverex.ai.service.App;

import org.json.JSONObject;

public final class ResponseCallback implements com.pelverex.ai.service.ResponseCallback {
    public final App app;
    public final int mode;

    public ResponseCallback(App app, int mode) {
        this.app = app;
        this.mode = mode;
    }

    @Override
    public final void onError(String message) {
        switch (this.mode) {
            case 26:
            default:
                Log.e("App", "发送拒绝邀请响应失败: " + message);
                break;
        }
    }

    @Override
    public final void onSuccess(JSONObject response) {
        switch (this.mode) {
            case 26:
            default:
                Log.d("App", "拒绝邀请响应已发送: " + response);
                break;
        }
    }
}
