/*
 * Receives room WebSocket events for SpeakDoubleActivity. Chat, error, status, member and
 * transcript events are only logged. Connect, disconnect and room destruction post
 * RoomStatusUiTask or SpeakUiTask through runOnUiThread, so their work runs on the UI thread
 * whatever thread delivers the callback.
 */
package com.pelverex.ai;

import android.util.Log;

import com.pelverex.ai.service.RoomWebSocketListener;

public final class SpeakRoomEventListener implements RoomWebSocketListener {
    public final SpeakDoubleActivity activity;

    public SpeakRoomEventListener(SpeakDoubleActivity speakDoubleActivity) {
        this.activity = speakDoubleActivity;
    }

    @Override
    public final void onChatMessage(String str, String str2, String str3) {
        androidx.recyclerview.widget.TextHelpers.o("收到聊天消息: from=", str, ", content=", str2, "SpeakDoubleActivity");
    }

    @Override
    public final void onConnected() {
        Log.d("SpeakDoubleActivity", "房间WebSocket连接成功");
        // Status code 1 means connected and pairs with 0 for disconnected below.
        this.activity.runOnUiThread(new SpeakDoubleRunnable(this, 1));
    }

    @Override
    public final void onDisconnected4() {
        Log.d("SpeakDoubleActivity", "房间WebSocket连接断开");
        this.activity.runOnUiThread(new SpeakDoubleRunnable(this, 0));
    }

    @Override
    public final void onError(String str) {
        com.baidu.mapapi.map.f_2.v("房间WebSocket错误: ", str, "SpeakDoubleActivity");
    }

    @Override
    public final void onRoomStatus(String str) {
        com.pelverex.ai.LogHelper.logConcat("房间状态改变: ", str, "SpeakDoubleActivity");
    }

    @Override
    public final void onMemberJoined(String str) {
        Log.d("SpeakDoubleActivity", "成员加入房间: ".concat(str));
    }

    @Override
    public final void onMemberLeft(String str) {
        Log.d("SpeakDoubleActivity", "成员离开房间: ".concat(str));
    }

    @Override
    public final void onTranscript(String str, String str2, String str3) {
        com.pelverex.ai.LogHelper.logAppend(androidx.recyclerview.widget.TextHelpers.g("收到转写消息: from=", str, ", text=", str2,
                ", translation="), str3, "SpeakDoubleActivity");
    }

    @Override
    public final void onRoomDestroyed(final String str, final String str2) {
        Log.d("SpeakDoubleActivity", "房间已销毁: roomId=" + str + ", reason=" + str2);
        // Only the reason is passed on to SpeakUiTask with code 4; the room id is just logged.
        this.activity.runOnUiThread(new DispatchRunnable3(this, 4, str2));
    }
}
