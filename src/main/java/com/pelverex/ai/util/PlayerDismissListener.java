/*
 * Tears down a player dialog when it closes, in a fixed order. The pending hide task is removed
 * first so it cannot run after the dialog is gone. Then animations on both bars stop.
 */
package com.pelverex.ai.util;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;

import app.receiver.PlaybackController;
import com.google.android.exoplayer2.ui.PlayerView;
import com.pelverex.ai.service.TaskDispatcher;

/**
 * 播放器弹窗关闭时：取消延时任务、清掉动画、解绑并释放播放器。
 */
public final class PlayerDismissListener implements DialogInterface.OnDismissListener {

    public final Handler handler;
    public final TaskDispatcher hideTask;
    public final View topView;
    public final View bottomView;
    public final PlayerView playerView;
    public final PlaybackController controller;

    public PlayerDismissListener(Handler handler, TaskDispatcher hideTask, View topView, View bottomView, PlayerView playerView, PlaybackController controller) {
this.handler = handler;
this.hideTask = hideTask;
this.topView = topView;
this.bottomView = bottomView;
this.playerView = playerView;
this.controller = controller;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
handler.removeCallbacks(hideTask);
topView.clearAnimation();
bottomView.clearAnimation();
// The view is detached from its player before the next line releases the controller.
playerView.setPlayer(null);
controller.release();
    }
}
