/*
 * Receives asynchronous results for MomentActivity, with mode choosing the request: 0 for
 * memories, 1 for sessions and any other value for the AI assistant (Robot) query. Errors from
 * modes 0 and 1 are only logged, while a failed assistant query switches the activity to mode 4
 * and redraws it. A successful assistant query stores the Robot, sets the display mode, refreshes,
 * and cleans the saved user name before the greeting is sent.
 */
package com.pelverex.ai;

import android.util.Log;

import com.pelverex.ai.model.Robot;
import com.pelverex.ai.service.ResultListener;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.NameCueStripper;

import java.util.ArrayList;
import java.util.List;

import logging.AppLogger;

public final class MomentCallback implements ResultListener {
    public final int mode;
    public final MomentActivity activity;

    public MomentCallback(MomentActivity activity, int mode) {
       this.mode = mode;
       this.activity = activity;
    }

    @Override
    public final void onError2(String msg) {
        MomentActivity host = this.activity;
        // Mode 0 logs even while the activity is closing. The other branches touch the host only
        // while it is neither finishing nor destroyed, so results that arrive after the screen
        // closes change nothing.
        switch (mode) {
            case 0:
            AppLogger.warn("拉记忆失败（沿用上一次那份）: ", msg, "MomentActivity");
            return;
            case 1:
                if (!host.isFinishing() && !host.isDestroyed()) {
                    AppLogger.error("加载会话失败: ", msg, "MomentActivity");
                }
                return;
            default:
                if (!host.isFinishing() && !host.isDestroyed()) {
                    AppLogger.warn("AI 助手查询失败: ", msg, "MomentActivity");
                    // The host's mode value 4 marks a failed query; a success below uses 2 when a
                    // robot was returned and 3 when it was not.
                    host.mode = 4;
                    host.updateLayout();
                    host.sendTouchHint();
                }
                return;
        }
    }

    @Override
    public final void onSuccess(Object result) {
        MomentActivity host = this.activity;
        switch (mode) {
            case 0:
                List memories = (List)result;
                if (!host.isFinishing() && !host.isDestroyed() && memories == null) {

                    new ArrayList();

                }
                return;
            case 1:

                List sessions = (List)result;
                if (!host.isFinishing() && !host.isDestroyed()) {
                    return;
                }
                return;
            default:

                Robot robot = (Robot)result;
                if (!host.isFinishing() && !host.isDestroyed()) {
                    host.robot = robot;
                    // A null Robot still counts as success but gives mode 3, and only mode 2
                    // satisfies the greeting condition below.
                    host.mode = robot != null?2:3;
                    host.updateLayout();
                    host.maybeRefresh(false);
                    if (host.greetEnabled
                            && host.resumed
                            && !host.isFinishing()
                            && !host.isDestroyed()
                            && "home".equals(host.currentTab)) {

                    }

                    if (!host.greetingPending
                            && host.resumed
                            && host.greetEnabled
                            && host.mode == 2
                            && host.resumed
                            && !host.isFinishing()
                            && !host.isDestroyed()
                            && "home".equals(host.currentTab)) {

                    }

                    host.sendTouchHint();
                    // The saved name is read and passed through NameCueStripper. It is written
                    // back only if stripping changed it, then read again so that pendingText
                    // matches what storage now holds before sendGreeting runs.
                    host.pendingText = AppUtils.getSavedUserName(host);
                    String cleaned = NameCueStripper.stripNameCues(host.pendingText);
                    if (!cleaned.equals(host.pendingText)) {
                        Log.i("MomentActivity", "存量称呼洗过一遍：" + host.pendingText + " → " + cleaned);
                        AppUtils.saveUserName(host, cleaned);
                        host.pendingText = AppUtils.getSavedUserName(host);
                    }
                    host.sendGreeting();
                }
                return;
        }
    }
}
