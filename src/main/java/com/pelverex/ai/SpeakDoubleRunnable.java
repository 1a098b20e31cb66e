/*
 * Runnable created with a SpeakRoomEventListener as owner. Kind 0 does nothing; any other kind
 * joins the call on the owner's SpeakDoubleActivity, but only when autoJoinPending is set.
 */
package com.pelverex.ai;

import android.util.Log;

/**
 * 双人通话页面的回调：kind 不为 0 时，WebSocket 连接成功后按需自动加入通话。
 */
public final class SpeakDoubleRunnable implements Runnable {
    public final SpeakRoomEventListener owner;
    public final int kind;

    public SpeakDoubleRunnable(SpeakRoomEventListener owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        SpeakRoomEventListener listener = owner;
        switch (kind) {
            case 0: {
            }
            break;
            default:{
                SpeakDoubleActivity activity = listener.activity;
                if (activity.autoJoinPending) {
                    Log.d("SpeakDoubleActivity", "WebSocket连接成功，自动加入通话");
                    // The flag is cleared before joinCall, so a later run of this runnable does
                    // not join a second time.
                    activity.autoJoinPending = false;
                    activity.joinCall();
                }
                break;
            }
        }
    }
}
