/*
 * Reports the result of joining a voice room to the SimultaneousInterpretationActivity held by the
 * listener. On success it records roomName as roomId, then calls joinWssRoom and subscribeRoom in
 * that order; on failure it logs the room and stops translation.
 */
package com.pelverex.ai;

import android.util.Log;

public final class RoomJoinRunnable implements Runnable {
    /**
     * Only 0 means the join succeeded; every other value takes the failure path.
     */
    public final int mode;
    public final RoomEventListener interpreter;
    public final String roomName;
    public RoomJoinRunnable(RoomEventListener listener, String roomName, int mode) {
        this.mode = mode;
        this.interpreter = listener;
        this.roomName = roomName;
    }

    @Override
    public final void run() {
        String roomName = this.roomName;
        RoomEventListener listener = this.interpreter;
        switch (mode) {
            case 0:
                SimultaneousInterpretationActivity activity = listener.activity;
                activity.roomId = roomName;
                Log.d("SimultaneousInterpretationActivity", "加入语音房间成功: " + roomName);
                activity.joinWssRoom();
                activity.subscribeRoom(roomName);
                return;
            default:
                Log.e("SimultaneousInterpretationActivity", "加入语音房间失败: " + roomName);
                int initValue = SimultaneousInterpretationActivity.INIT_VALUE;
                listener.activity.stopTranslation();
                return;
        }
    }
}
