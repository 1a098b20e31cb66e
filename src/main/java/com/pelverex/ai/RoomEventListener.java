/*
 * Routes connection, room, list, playback and translation callbacks into
 * SimultaneousInterpretationActivity. Most callbacks log and then post a small task through
 * runOnUiThread, so the activity's views are changed on the main thread. Several of the
 * implemented interfaces share the onError and onText names. The mode value passed at construction
 * therefore picks which branch those two methods take, and a fresh instance with the needed mode
 * is built for each use, such as mode 3 for room joins. onError5 holds the main room flow: it
 * records the task id, then joins a pending room, re-joins the current room, or creates a new
 * room.
 */
package com.pelverex.ai;

import android.util.Log;

import androidx.recyclerview.widget.TextHelpers;


import app.callbacks.BackgroundTask;
import app.room.RoomManager;

import com.pelverex.ai.model.InterpretationSessionRecord;
import com.pelverex.ai.service.ConnectionCallback;
import com.pelverex.ai.service.ListCallback;
import com.pelverex.ai.service.PlaybackCallback2;
import com.pelverex.ai.service.RoomCallback;
import com.pelverex.ai.service.RoomHttpClient;
import com.pelverex.ai.service.RoomWebSocketListener;
import com.pelverex.ai.service.TranslationListener;

import java.util.ArrayList;

public final class RoomEventListener implements ConnectionCallback, RoomWebSocketListener, RoomCallback, ListCallback, PlaybackCallback2, TranslationListener {
    // Selects which variant of the shared callbacks this listener handles.
    public final int mode;

    public final SimultaneousInterpretationActivity activity;

    /**
     * The shown code builds instances with mode 3 for joins. onError branches on 0 to 4 and treats
     * any other value as a leave failure. onText branches on 2 and 3 and treats any other value as
     * a leave success.
     */
    public RoomEventListener(SimultaneousInterpretationActivity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    @Override
    public final void onChatMessage(final String str, final String str2, final String str3) {
        LogHelper.appendAndLog(TextHelpers.g("收到聊天消息onChatMessageReceived: from=", str, ", content=", str2, ", targetLanguage="), str3, "SimultaneousInterpretationActivity");
        SimultaneousInterpretationActivity activity = this.activity;
        // Chat messages from the local userId skip the DispatchRunnable, but the InterpretationMessageTask below
        // is still posted for every message, including the local user's own. str must be non-null
        // because equals is called on it.
        if (!str.equals(activity.userId)) {
            activity.runOnUiThread(new DispatchRunnable(12, this, str2, str3));
        }
        activity.runOnUiThread(new InterpretationMessageTask(this, str2, 3));
    }

    @Override
    public final void onComplete() {
        SpeechStateTask task = new SpeechStateTask(this, 1);
        activity.runOnUiThread(task);
    }

    @Override
    public final void onConnected() {
        Log.d("SimultaneousInterpretationActivity", "房间WebSocket连接成功");
        RoomEventTask task = new RoomEventTask(this, 0);
        activity.runOnUiThread(task);
    }

    @Override
    public final void onConnected2() {
        Log.d("SimultaneousInterpretationActivity", "WebSocket连接已建立");
    }

    @Override
    public final void onConnected3() {
        InterpretationRefreshTask task = new InterpretationRefreshTask(this, 1);
        activity.runOnUiThread(task);
    }

    @Override
    public final void onConnecting() {
        InterpretationRefreshTask task = new InterpretationRefreshTask(this, 0);
        activity.runOnUiThread(task);
    }

    @Override
    public final void onDisconnected() {
        SpeechStateTask task = new SpeechStateTask(this, 0);
        activity.runOnUiThread(task);
    }

    @Override
    public final void onDisconnected4() {
        Log.d("SimultaneousInterpretationActivity", "房间WebSocket连接断开");
        BackgroundTask backgroundTask = new BackgroundTask(9);
        activity.runOnUiThread(backgroundTask);
    }

    @Override
    public final void onError(final String str) {
        // Any mode outside 0 to 4, including negative values, falls to the default branch, which
        // is handled as a failed room leave.
        switch (this.mode) {
            case 0:
                ActivityTask activityTask = new ActivityTask(this, 26, str);
                activity.runOnUiThread(activityTask);
                return;
            case 1:
                Log.e("SimultaneousInterpretationActivity", "房间WebSocket错误: " + str);
                RoomEventTask task = new RoomEventTask(this, 2);
                activity.runOnUiThread(task);
                return;
            case 2:
                SimultaneousRoomTask task2 = new SimultaneousRoomTask(this, str, 1);
                activity.runOnUiThread(task2);
                return;
            case 3:
                RoomJoinRunnable toastTask = new RoomJoinRunnable(this, str, 1);
                activity.runOnUiThread(toastTask);
                return;
            case 4:
                ErrorLogRunnable messageTask = new ErrorLogRunnable(str, 0);
                activity.runOnUiThread(messageTask);
                return;
            default:
                Log.e("SimultaneousInterpretationActivity", "离开房间失败: " + str);
                SpeechStateTask leaveTask = new SpeechStateTask(this, 1);
                activity.runOnUiThread(leaveTask);
                return;
        }
    }

    @Override
    public final void onError5(final String str) {
        Log.d("SimultaneousInterpretationActivity", "任务已创建: " + str + ", WebSocket URL: ");
        SimultaneousInterpretationActivity activity = this.activity;
        // The incoming string is stored both as previousRoomId and as the session record's taskId.
        activity.previousRoomId = str;
        InterpretationSessionRecord record = activity.sessionRecord;
        // The session record is created only on the first call. Later calls replace only taskId,
        // so the original roomId and startTime are kept. A null roomId is saved as an empty
        // string.
        if (record == null) {
            String currentRoomId = activity.roomId;
            if (currentRoomId == null) {
                currentRoomId = "";
            }
            InterpretationSessionRecord newRecord = new InterpretationSessionRecord();
            newRecord.roomId = currentRoomId;
            newRecord.taskId = str;
            newRecord.startTime = System.currentTimeMillis();
            activity.sessionRecord = newRecord;
            Log.d("SimultaneousInterpretationActivity", "会话记录已初始化: roomId=" + activity.roomId + ", taskId=" + str);
        } else {
            record.taskId = str;
        }
        String roomIdStr = activity.pendingRoomId;
        // Priority order: a non-empty pendingRoomId is joined first, otherwise a non-empty current
        // roomId is re-joined, otherwise a new room is created. For example, pendingRoomId "" with
        // roomId "r1" takes the second branch.
        if (roomIdStr != null && !roomIdStr.isEmpty()) {
            LogHelper.appendAndLog(new StringBuilder("检测到待加入房间ID，开始加入房间: "), activity.pendingRoomId, "SimultaneousInterpretationActivity");
            String roomIdToJoin = activity.pendingRoomId;
            String userName = activity.targetUserName;
            Log.d("SimultaneousInterpretationActivity", "加入语音房间中...");
            RoomHttpClient client = activity.roomService;
            String roomId = activity.roomId;
            // A separate listener in mode 3 receives the join results, so its onError and onText
            // post RoomJoinRunnable variants rather than this instance's branches.
            RoomEventListener listener = new RoomEventListener(activity, 3);
            // RoomManager receives both the activity's current roomId and the room actually being
            // joined, which can differ when a pending room is used.
            client.joinRoom(roomIdToJoin, userName, new RoomManager(client, listener, roomId, roomIdToJoin, userName));
            LogHelper.appendAndLog(new StringBuilder("已使用pendingRoomId加入房间: "), activity.pendingRoomId, "SimultaneousInterpretationActivity");
            // Both fields are cleared only after the log above has read pendingRoomId. Clearing
            // them keeps a later onError5 call from joining the same pending room again, so that
            // call falls through to the current-room branch.
            activity.pendingRoomId = null;
            activity.targetUserName = null;
            return;
        }
        String roomId = activity.roomId;
        if (roomId != null && !roomId.isEmpty()) {
            LogHelper.appendAndLog(new StringBuilder("当前已在房间中，复用当前房间加入: "), activity.roomId, "SimultaneousInterpretationActivity");
            String room = activity.roomId;
            Log.d("SimultaneousInterpretationActivity", "加入语音房间中...");
            RoomHttpClient client = activity.roomService;
            String roomId2 = activity.roomId;
            RoomEventListener listener = new RoomEventListener(activity, 3);
            // Re-joining the current room passes an empty user name, both to joinRoom and to
            // RoomManager.
            client.joinRoom(room, "", new RoomManager(client, listener, roomId2, room, ""));
            return;
        }
        Log.d("SimultaneousInterpretationActivity", "无可用房间ID，开始创建新房间");
        // The new-room path receives the task id that arrived with this callback.
        activity.createVoiceRoom(str);
    }

    @Override
    public final void onMemberJoined(final String str) {
        Log.d("SimultaneousInterpretationActivity", "成员加入房间: ".concat(str));
        InterpretationMessageTask task = new InterpretationMessageTask(this, str, 1);
        activity.runOnUiThread(task);
    }

    @Override
    public final void onMemberLeft(final String str) {
        Log.d("SimultaneousInterpretationActivity", "成员离开房间: ".concat(str));
        InterpretationMessageTask task = new InterpretationMessageTask(this, str, 2);
        activity.runOnUiThread(task);
    }

    @Override
    public final void onReady() {
        InterpretationRefreshTask task = new InterpretationRefreshTask(this, 4);
        activity.runOnUiThread(task);
    }

    @Override
    public final void onRecognized(final String str) {
        ActivityTask task = new ActivityTask(this, 29, str);
        activity.runOnUiThread(task);
    }

    @Override
    public final void onResult(final ArrayList arrayList) {
        ActivityTask task = new ActivityTask(this, 27, arrayList);
        activity.runOnUiThread(task);
    }

    @Override
    public final void onRoomDestroyed(String roomId, String reason) {
        Log.d("SimultaneousInterpretationActivity", "房间已销毁: roomId=" + roomId + ", reason=" + reason);
        RoomEventTask task = new RoomEventTask(this, 1);
        activity.runOnUiThread(task);
    }

    @Override
    public final void onRoomStatus(final String str) {
        // Room status changes are only logged; no UI task is posted.
        LogHelper.concatAndLog("房间状态变化: ", str, "SimultaneousInterpretationActivity");
    }

    @Override
    public final void onCancelled() {
        InterpretationRefreshTask task = new InterpretationRefreshTask(this, 3);
        activity.runOnUiThread(task);
    }

    @Override
    public final void onText(final String str) {
        // Modes 0, 1 and 4 share the default branch here and are handled as a successful room
        // leave.
        switch (this.mode) {
            case 2:
                SimultaneousRoomTask task = new SimultaneousRoomTask(this, str, 0);
                activity.runOnUiThread(task);
                return;
            case 3:
                RoomJoinRunnable toastTask = new RoomJoinRunnable(this, str, 0);
                activity.runOnUiThread(toastTask);
                return;
            default:
                Log.d("SimultaneousInterpretationActivity", "离开房间成功");
                SpeechStateTask task1 = new SpeechStateTask(this, 0);
                activity.runOnUiThread(task1);
                return;

        }
    }

    @Override
    public final void onTimeout() {
        InterpretationRefreshTask task = new InterpretationRefreshTask(this, 2);
        activity.runOnUiThread(task);
    }

    @Override
    public final void onTranscript(String from, String text, String translation) {
        LogHelper.appendAndLog(TextHelpers.g("收到转写消息: from=", from, ", text=", text, ", translation="), translation, "SimultaneousInterpretationActivity");
        SimultaneousInterpretationActivity activity = this.activity;
        // Transcripts from the local userId are dropped entirely. Those from other users show only
        // the translation, through InterpretationMessageTask variant 0. from must be non-null.
        if (!from.equals(activity.userId)) {
            activity.runOnUiThread(new InterpretationMessageTask(this, translation, 0));
        }
    }

    @Override
    public final void onTranslated(final String str, final String str2, final String str3) {
        MultiTaskRunnable task = new MultiTaskRunnable(this, str, str2, str3, 13);
        activity.runOnUiThread(task);
    }
}
