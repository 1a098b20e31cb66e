/*
 * Bridges room socket events to DialogueTranslationActivity. Each callback logs the event, wraps
 * its data in a small runnable tagged with a numeric code, and posts it with runOnUiThread, so the
 * activity's views are changed only on the UI thread. Room events use DialogueRoomStatusTask: join
 * 0, leave 1, status change 2, error 3, destroyed 4. Connection changes use
 * DialogueStatusRunnable: connected 0, disconnected 1. Raw bytes from u go to TaskRunnable with
 * code 8. The type field only decides which path onError takes; no other callback reads it.
 */
package com.pelverex.ai;

import android.util.Log;

import androidx.recyclerview.widget.TextHelpers;

import app.callbacks.BackgroundTask2;

import com.pelverex.ai.service.RoomWebSocketListener;
import com.pelverex.ai.service.ShareThumbnailCallback;

public final class DialogueSocketListener implements RoomWebSocketListener, ShareThumbnailCallback {
    /**
     * Set at construction and read only by onError. A value of 0 sends errors to the room status
     * task with code 3. Any other value sends them to TaskRunnable with code 9.
     */
    public final int type;
    public final DialogueTranslationActivity activity;

    public DialogueSocketListener(DialogueTranslationActivity dialogueTranslationActivity, int i) {
        this.type = i;
        this.activity = dialogueTranslationActivity;
    }

    @Override
    public void onRoomDestroyed(String str, String str2) {
        Log.d("DialogueTranslationActivity", "房间已销毁: roomId=" + str + ", reason=" + str2);
        DialogueRoomStatusTask task = new DialogueRoomStatusTask(this, str2, 4);
        activity.runOnUiThread(task);
    }

    @Override
    public void onRoomStatus(String s) {
        Log.d("DialogueTranslationActivity", "房间状态变化: " + s);
        DialogueRoomStatusTask task = new DialogueRoomStatusTask(this, s, 2);
        activity.runOnUiThread(task);
    }

    @Override
    public void onThumbnailReady(byte[] bArr) {
        TaskRunnable taskRunnable = new TaskRunnable(this, 8, bArr);
        activity.runOnUiThread(taskRunnable);
    }

    @Override
    public void onChatMessage(String s, String content, String s2) {
        TextHelpers.o("收到聊天消息onechatmessagereceived: from=", s, ", content=", content,
                "DialogueTranslationActivity");
        // Null or empty chat content is dropped here, so no UI task is posted for it.
        if (content != null && !content.isEmpty()) {
            BackgroundTask2 dispatchTask = new BackgroundTask2(3, this, s, content);
            activity.runOnUiThread(dispatchTask);
        }
    }

    @Override
    public void onMemberLeft(String str) {
        Log.d("DialogueTranslationActivity", "成员离开: ".concat(str));
        DialogueRoomStatusTask task = new DialogueRoomStatusTask(this, str, 1);
        activity.runOnUiThread(task);
    }

    @Override
    public void onMemberJoined(String s) {
        Log.d("DialogueTranslationActivity", "成员加入: ".concat(s));
        DialogueRoomStatusTask task = new DialogueRoomStatusTask(this, s, 0);
        activity.runOnUiThread(task);
    }

    @Override
    public void onError(String message) {
        switch (type) {
            case 0:
                Log.e("DialogueTranslationActivity", "WebSocket错误: " + message);
                DialogueRoomStatusTask task = new DialogueRoomStatusTask(this, message, 3);
                activity.runOnUiThread(task);
                return;
            default:
                TaskRunnable taskRunnable = new TaskRunnable(this, 9, message);
                activity.runOnUiThread(taskRunnable);
                return;
        }
    }

    @Override
    public void onTranscript(String s, String source, String translation) {
        TextHelpers.o("收到转写结果: ", source, " -> ", translation, "DialogueTranslationActivity");
        // Results with null or empty source text are dropped before the sender is compared with
        // activity.currentUserId.
        if (source != null && !source.isEmpty()) {
            // Results sent by this user are not shown again
            if (!s.equals(activity.userId)) {
                // The task takes its arguments in a different order from this callback:
                // translation, then the sender from the first argument, then source, then code 0.
                activity.runOnUiThread(new CallbackRunnable(this, translation, s, source, 0));
            }
        }
    }

    @Override
    public void onDisconnected4() {
        Log.d("DialogueTranslationActivity", "WebSocket连接断开");
        DialogueStatusRunnable statusRunnable = new DialogueStatusRunnable(this, 1);
        activity.runOnUiThread(statusRunnable);
    }

    @Override
    public void onConnected() {
        Log.d("DialogueTranslationActivity", "WebSocket连接成功");
        DialogueStatusRunnable statusRunnable = new DialogueStatusRunnable(this, 0);
        activity.runOnUiThread(statusRunnable);
    }
}
