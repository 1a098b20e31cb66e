/*
 * Runnable posted for RobotChatActivity, where action selects which delayed step runs against the
 * activity. The steps are: hiding the typing indicator after a reply timeout, showing reconnect or
 * offline status text, reconnecting the socket, reloading history, showing a new-message toast,
 * refreshing the header, and running the heartbeat. Steps that touch a possibly torn-down activity
 * check destroyed first. The heartbeat step re-schedules itself through the activity, forming a
 * repeating cycle.
 */
package com.pelverex.ai;

import android.util.Log;
import android.widget.Toast;

/**
 * RobotChatActivity 中按 action 分发的延时任务。
 */
public final class RobotChatTask implements Runnable {
    public final int action;
    public final RobotChatActivity activity;

    public RobotChatTask(RobotChatActivity robotChatActivity, int n) {
        this.action = n;
        this.activity = robotChatActivity;
    }

    @Override
    public final void run() {
        RobotChatActivity robotChatActivity = this.activity;
        switch (action) {
            case 0:
                {
                    final int r = RobotChatActivity.DEFAULT_MODE;
                    Log.d("RobotChat", "等回复超时（30s），收起正在输入");
                    // On timeout only the typing indicator is hidden; no history reload follows,
                    // unlike action 3.
                    robotChatActivity.stopTyping();
                } break;
            case 1:
                {
                    final int r2 = RobotChatActivity.DEFAULT_MODE;
                    // statusText is checked for null because this step may run when no status view
                    // is available.
                    if (robotChatActivity.statusText != null) {
                        robotChatActivity.statusText.setText((CharSequence)"重连中…");
                    }
                } break;
            case 2:
                // A destroyed activity gets no new socket from a delayed reconnect.
                if (robotChatActivity.destroyed) return;
                robotChatActivity.connectWebSocket();
                break;
            case 3:
                {
                    final int r3 = RobotChatActivity.DEFAULT_MODE;
                    robotChatActivity.stopTyping();
                    robotChatActivity.loadHistory();
                } break;
            case 4:
                {
                    final int b = RobotChatActivity.DEFAULT_MODE;
                    Toast.makeText(robotChatActivity, (CharSequence)"有新的会话消息", Toast.LENGTH_SHORT).show();
                } break;
            case 5:
                {
                    final int b2 = RobotChatActivity.DEFAULT_MODE;
                    Log.d("RobotChat", "AI 互聊 90s 没动静，重算一次");
                    robotChatActivity.refreshHeader();
                } break;
            case 6:
                {
                    // The flag is cleared before the destroyed check, so it reads false even when
                    // this run ends the cycle. On a live activity, scheduleHeartbeat at the end
                    // starts the next round.
                    robotChatActivity.heartbeatScheduled = false;
                    if (robotChatActivity.destroyed) return;
                    robotChatActivity.refreshHeader();
                    // History is reloaded only when shouldAutoReply returns true; the header
                    // refresh happens on every live heartbeat.
                    if (robotChatActivity.shouldAutoReply()) {
                        robotChatActivity.loadHistory();
                    }
                    robotChatActivity.scheduleHeartbeat();
                } break;
            default:
                {
                    final int r4 = RobotChatActivity.DEFAULT_MODE;
                    if (robotChatActivity.statusText != null) {
                        robotChatActivity.statusText.setText((CharSequence)"离线");
                    }
                } break;
        }
    }
}
