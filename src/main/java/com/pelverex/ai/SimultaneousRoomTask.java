/*
 * Applies the outcome of creating a voice room to SimultaneousInterpretationActivity, reached
 * through controller.activity. Type 0 treats roomId as the new room's id: it stores it, clears
 * creatingRoom, refreshes the views, then joins and subscribes. Any other type treats roomId as an
 * error text. It shows a toast whose wording depends on isNetworkError, clears creatingRoom and
 * stops translation.
 */
package com.pelverex.ai;

import android.util.Log;

import logging.AppLogger;

public final class SimultaneousRoomTask implements Runnable {
    public final int type;
    public final RoomEventListener controller;
    /**
     * Holds the room id on success and the failure message otherwise.
     */
    public final String roomId;

    public SimultaneousRoomTask(RoomEventListener roomEventListener, String str, int i) {
        this.type = i;
        this.controller = roomEventListener;
        this.roomId = str;
    }

    @Override
    public final void run() {
        final RoomEventListener controller = this.controller;
        final String roomId = this.roomId;
        switch (type) {
            case 0: {
                SimultaneousInterpretationActivity simultaneousInterpretationActivity = controller.activity;
                simultaneousInterpretationActivity.roomId = roomId;
                simultaneousInterpretationActivity.creatingRoom = false;
                AppLogger.logConcat("语音房间创建成功: ", roomId, "SimultaneousInterpretationActivity");
                // The id is stored before refreshViewState, joinWssRoom and subscribeRoom run, so
                // they already see it.
                controller.activity.refreshViewState();
                controller.activity.joinWssRoom();
                controller.activity.subscribeRoom(roomId);
                return;
            }
            default: {
                Log.d("SimultaneousInterpretationActivity", "语音房间创建失败: " + roomId);
                int initValue = SimultaneousInterpretationActivity.INIT_VALUE;
                if (SimultaneousInterpretationActivity.isNetworkError(roomId)) {
                    controller.activity.showToast("网络连接失败，房间创建失败，请检查网络设置后在页面上重新进入");
                } else {
                    controller.activity.showToast("房间创建失败: " + roomId);
                }
                // creatingRoom is cleared on both outcomes before the views are refreshed.
                controller.activity.creatingRoom = false;
                controller.activity.refreshViewState();
                controller.activity.stopTranslation();
                return;
            }
        }
    }
}
