/*
 * ResultListener for background requests whose outcome nobody waits for (such as the call-name
 * memory saved with the robot settings): a success is ignored, a failure only logged.
 */
package com.pelverex.ai.service;

import android.util.Log;

public final class SilentCallback implements ResultListener {

    @Override
    public void onSuccess(Object result) {
    }

    @Override
    public void onError2(String message) {
        Log.w("RobotSettings", "后台请求失败（忽略）: " + message);
    }
}
