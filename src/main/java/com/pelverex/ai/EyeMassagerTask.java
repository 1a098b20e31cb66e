/*
 * Carries out eye massager controls for EyeMassagerActivity, chosen by the action code. The
 * actions are a missing-device prompt, opening device selection, music toggling, heat and cold
 * settings, power toggling, mode cycling, and a delayed resend of the default command. Most
 * branches update the activity's musicOn, powerOn or modeIndex, send the matching device command,
 * report an event through HexUtil.reportEvent with the app's itsid, then persist with saveState
 * and refresh the status text. Code 1 is the confirm action of the prompt shown by code 0, and the
 * default branch is what code 2 posts as code 9 with a 250 ms delay.
 */
package com.pelverex.ai;

import android.widget.TextView;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.EyeMassagerCommander;
import com.pelverex.ai.service.HexUtil;
import com.pelverex.ai.util.AppUtils;

public final class EyeMassagerTask implements Runnable {
    public final int action;
    public final EyeMassagerActivity activity;

    public EyeMassagerTask(EyeMassagerActivity eyeMassagerActivity, int i) {
        this.action = i;
        this.activity = eyeMassagerActivity;
    }

    @Override
    public final void run() {
        EyeMassagerActivity eyeMassagerActivity = this.activity;
        switch (this.action) {
            case 0:
                // hasPendingPoll is set before the dialog is shown and is not cleared in this
                // class, so repeated runs show the prompt at most once while the flag stays set.
                if (eyeMassagerActivity.deviceManager == null && !eyeMassagerActivity.hasPendingPoll) {
                    eyeMassagerActivity.hasPendingPoll = true;
                    TextView statusText = eyeMassagerActivity.statusText;
                    if (statusText != null) {
                        statusText.setText("未找到护眼仪\n请先点亮设备后重试");
                    }
                    // The confirm button runs this class again with code 1; the second button is
                    // given no action.
                    AppUtils.showConfirmDialog(eyeMassagerActivity, "未找到护眼仪", "请先点亮设备（或长按开机键）后重试；仍失败请回到首页重新连接。", "去重新连接", new EyeMassagerTask(eyeMassagerActivity, 1), "知道了", null);
                    return;
                }
                return;
            case 1:
                EyeMassagerCommander lastManager = EyeMassagerActivity.lastManager;
                AppUtils.openDeviceSelect(eyeMassagerActivity);
                return;
            case 2:
                // Without a device manager, the toggle only retries the connection and leaves the
                // music state untouched.
                if (eyeMassagerActivity.deviceManager == null) {
                    eyeMassagerActivity.refreshConnection();
                    return;
                }
                // The reported event names the action being taken: when music is on and mode 4 is
                // not active, the event is music off; otherwise it is music on.
                boolean musicPlaying = eyeMassagerActivity.musicOn && eyeMassagerActivity.modeIndex != 4;
                HexUtil.reportEvent(App.getInstance().getItsid(), "AI护眼仪", musicPlaying ? "音乐关" : "音乐开");
                // In mode 4, pressing music switches to mode 0, turns music and power on, and
                // schedules a resend of the default command after 250 ms through the default
                // branch.
                if (eyeMassagerActivity.modeIndex == 4) {
                    eyeMassagerActivity.prefs.edit().remove("eye_pending_music").apply();
                    eyeMassagerActivity.modeIndex = 0;
                    eyeMassagerActivity.applyMode(0);
                    eyeMassagerActivity.musicOn = true;
                    eyeMassagerActivity.powerOn = true;
                    eyeMassagerActivity.saveState();
                    eyeMassagerActivity.updateStatusText();
                    eyeMassagerActivity.showToast("已开始按摩，音乐已打开");
                    eyeMassagerActivity.handler.postDelayed(new EyeMassagerTask(eyeMassagerActivity, 9), 250L);
                    return;
                }
                // Outside mode 4 the button flips musicOn. Turning music on also forces powerOn to
                // true, while turning it off leaves power as it was.
                eyeMassagerActivity.musicOn = !eyeMassagerActivity.musicOn;
                if (eyeMassagerActivity.musicOn) {
                    eyeMassagerActivity.powerOn = true;
                }
                // The pending-music preference is removed on both paths of the toggle.
                eyeMassagerActivity.prefs.edit().remove("eye_pending_music").apply();
                if (eyeMassagerActivity.musicOn) {
                    eyeMassagerActivity.deviceManager.sendDefaultCommand();
                } else {
                    eyeMassagerActivity.deviceManager.sendCommand(4, 0);
                }
                eyeMassagerActivity.saveState();
                eyeMassagerActivity.showToast(eyeMassagerActivity.musicOn ? "音乐已打开" : "音乐已关闭");
                eyeMassagerActivity.updateStatusText();
                return;
            // Codes 3 to 6 differ only in the event name and the value passed to applyTemp: 3
            // passes 0, 4 passes 1, 5 passes 3, and 6 passes 2.
            case 3:
                EyeMassagerCommander mEyeMassagerCommander2 = EyeMassagerActivity.lastManager;
                HexUtil.reportEvent(App.getInstance().getItsid(), "AI护眼仪", "热敷");
                eyeMassagerActivity.applyTemp(0);
                return;
            case 4:
                EyeMassagerCommander mEyeMassagerCommander3 = EyeMassagerActivity.lastManager;
                HexUtil.reportEvent(App.getInstance().getItsid(), "AI护眼仪", "冷敷");
                eyeMassagerActivity.applyTemp(1);
                return;
            case 5:
                EyeMassagerCommander mEyeMassagerCommander4 = EyeMassagerActivity.lastManager;
                HexUtil.reportEvent(App.getInstance().getItsid(), "AI护眼仪", "冷热关");
                eyeMassagerActivity.applyTemp(3);
                return;
            case 6:
                EyeMassagerCommander mEyeMassagerCommander5 = EyeMassagerActivity.lastManager;
                HexUtil.reportEvent(App.getInstance().getItsid(), "AI护眼仪", "冷热敷");
                eyeMassagerActivity.applyTemp(2);
                return;
            case 7:
                // Power toggles from the stored powerOn flag rather than from a device reading:
                // command 5 with value 1 when off, and value 0 when on.
                if (!eyeMassagerActivity.powerOn) {
                    HexUtil.reportEvent(App.getInstance().getItsid(), "AI护眼仪", "电源开");
                    eyeMassagerActivity.deviceManager.sendCommand(5, 1);
                    eyeMassagerActivity.powerOn = true;
                    eyeMassagerActivity.showToast("已开机");
                } else {
                    HexUtil.reportEvent(App.getInstance().getItsid(), "AI护眼仪", "电源关");
                    eyeMassagerActivity.deviceManager.sendCommand(5, 0);
                    eyeMassagerActivity.powerOn = false;
                    eyeMassagerActivity.showToast("已关机");
                }
                eyeMassagerActivity.saveState();
                eyeMassagerActivity.updateStatusText();
                return;
            case 8:
                // The modulo wraps the index; for example, with five mode names, index 4 steps to
                // (4 + 1) % 5 = 0. The same index selects the event name, the applied mode and the
                // toast text.
                eyeMassagerActivity.modeIndex = (eyeMassagerActivity.modeIndex + 1) % eyeMassagerActivity.modeNames.length;
                HexUtil.reportEvent(App.getInstance().getItsid(), "AI护眼仪", eyeMassagerActivity.modeNames[eyeMassagerActivity.modeIndex]);
                eyeMassagerActivity.applyMode(eyeMassagerActivity.modeIndex);
                eyeMassagerActivity.saveState();
                eyeMassagerActivity.showToast("当前模式：" + eyeMassagerActivity.modeNames[eyeMassagerActivity.modeIndex]);
                eyeMassagerActivity.updateStatusText();
                return;
            default:
                EyeMassagerCommander mEyeMassagerCommander = eyeMassagerActivity.deviceManager;
                // A null manager skips the resend. A failure while sending is logged and caught,
                // so this delayed task does not throw.
                if (mEyeMassagerCommander != null) {
                    try {
                        mEyeMassagerCommander.sendDefaultCommand();
                        return;
                    } catch (Exception e) {
                        f_2.u(e, new StringBuilder("补发护眼仪音乐开启失败: "), "EyeMassagerActivity", e);
                        return;
                    }
                } else {
                    return;
                }
        }
    }
}
