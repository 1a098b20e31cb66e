/*
 * Runs as a timer task whose work depends on type: type 0 treats the owner as the interpretation
 * screen and either stops its polling timer or re-subscribes to its room, and any other type
 * treats the owner as the room socket manager and sends a ping. The owner must match the type,
 * because it is cast without a check and a mismatch throws ClassCastException.
 */
package com.pelverex.ai;

import android.util.Log;

import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public final class PeriodicTask extends TimerTask {

    public final int type;
    public final Object owner;

    public PeriodicTask(Object ctx, int type) {
        this.type = type;
        this.owner = ctx;
    }
    @Override
    public final void run() {
        switch (type) {
            case 0:
                SimultaneousInterpretationActivity ctx0 = (SimultaneousInterpretationActivity) owner;
                // 状态不为2时停止定时器,否则定时检查房间成员
                if (ctx0.mode != 2) {
                    // The timer is cancelled and the field is cleared together, so a later tick
                    // finds null and never cancels twice.
                    if (ctx0.pollTimer != null) {
                        ctx0.pollTimer.cancel();
                        ctx0.pollTimer = null;
                    }
                } else if (ctx0.roomId != null && !ctx0.roomId.isEmpty()) {
                    Log.d("SimultaneousInterpretationActivity", "定时检查房间成员...");
                    ctx0.subscribeRoom(ctx0.roomId);
                }
                break;
            default:
                com.pelverex.ai.service.RoomWebSocketManager ctx1 = (com.pelverex.ai.service.RoomWebSocketManager) owner;
                if (!ctx1.connected || ctx1.webSocket == null) {
                    Log.w("RoomWebSocketManager", "WebSocket未连接，无法发送ping");
                } else {
                    try {
                        // The ping is a JSON object with type set to ping and the current epoch
                        // milliseconds as timestamp.
                        JSONObject json = new JSONObject();
                        json.put("type", "ping");
                        json.put("timestamp", System.currentTimeMillis());
                        if (ctx1.webSocket.send(json.toString())) {
                            Log.d("RoomWebSocketManager", "ping已发送");
                        } else {
                            Log.e("RoomWebSocketManager", "发送ping失败");
                        }
                    } catch (JSONException e) {
                        Log.e("RoomWebSocketManager", "构建ping消息失败", e);
                    }
                }
                break;
        }
    }
}
