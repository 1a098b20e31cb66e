/*
 * Turns one room WebSocket event into a status line on the DialogueTranslationActivity of a
 * DialogueSocketListener, with the code picking the message. Code 0 is a join, 1 a leave, 2 a room
 * status, 3 a connection error, and any other value a destroyed room. text carries the user id,
 * the status or the reason.
 */
package com.pelverex.ai;

import android.widget.Toast;

import com.pelverex.ai.service.RoomWebSocketManager;

import strings.StringUtil;

public final class DialogueRoomStatusTask implements Runnable {
    public final int action;
    public final DialogueSocketListener owner;
    public final String text;

    public DialogueRoomStatusTask(DialogueSocketListener dialogueSocketListener, String str, int i) {
        this.action = i;
        this.owner = dialogueSocketListener;
        this.text = str;
    }

    @Override
    public final void run() {
        String str = this.text;
        DialogueSocketListener dialogueSocketListener = this.owner;
        switch (this.action) {
            case 0:
                DialogueTranslationActivity dialogueTranslationActivity = dialogueSocketListener.activity;
                // The user id is placed between a fixed prefix and suffix: for example, text "42"
                // gives "用户 42 加入房间".
                String str2 = StringUtil.appendAndBuild(new StringBuilder("用户 "), str, " 加入房间");
                dialogueTranslationActivity.updateChatInfo(str2);
                return;
            case 1:
                DialogueTranslationActivity dialogueTranslationActivity2 = dialogueSocketListener.activity;
                String str3 = StringUtil.appendAndBuild(new StringBuilder("用户 "), str, " 离开房间");
                dialogueTranslationActivity2.updateChatInfo(str3);
                return;
            case 2:
                DialogueTranslationActivity dialogueTranslationActivity3 = dialogueSocketListener.activity;
                String str4 = "房间状态: " + str;
                dialogueTranslationActivity3.updateChatInfo(str4);
                return;
            case 3:
                DialogueTranslationActivity dialogueTranslationActivity4 = dialogueSocketListener.activity;
                String str5 = "连接错误: " + str;
                dialogueTranslationActivity4.updateChatInfo(str5);
                return;
            default:
                // A destroyed room is the only event that does more than log. It also disconnects
                // the socket, resets the room state and shows a long toast.
                DialogueTranslationActivity dialogueTranslationActivity5 = dialogueSocketListener.activity;
                String str6 = "房间已销毁: " + str;
                dialogueTranslationActivity5.updateChatInfo(str6);
                RoomWebSocketManager roomWebSocketManager = dialogueSocketListener.activity.roomManager;
                // roomManager may already be null; then disconnect is skipped, but the reset still
                // runs.
                if (roomWebSocketManager != null) {
                    roomWebSocketManager.disconnect();
                }
                dialogueSocketListener.activity.resetRoomState();
                Toast.makeText(dialogueSocketListener.activity, "房间已销毁: " + str, Toast.LENGTH_LONG).show();
                return;
        }
    }
}
