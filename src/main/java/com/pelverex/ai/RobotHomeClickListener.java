/*
 * Dispatches clicks on RobotHomeActivity by mode: 0 closes it, 1 opens robot creation, 3 opens
 * matches, and 4 switches panels and reloads the robot. Modes 2 and 5 and every other mode open
 * robot settings.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.view.View;

public final class RobotHomeClickListener implements View.OnClickListener {
    public final int mode;
    public final RobotHomeActivity activity;

    public RobotHomeClickListener(RobotHomeActivity a, int i) {
        this.mode = i;
        this.activity = a;
    }

    @Override
    public final void onClick(View v) {
        RobotHomeActivity a = this.activity;
        switch (this.mode) {
            case 0:
                int i = RobotHomeActivity.defaultFlag;
                a.finish();
                break;
            case 1:
                int i2 = RobotHomeActivity.defaultFlag;
                a.getClass();
                a.startActivity(new Intent(a, RobotCreateActivity.class));
                break;
            case 2:
                int i3 = RobotHomeActivity.defaultFlag;
                a.startActivity(new Intent(a, RobotSettingsActivity.class));
                break;
            case 3:
                int i4 = RobotHomeActivity.defaultFlag;
                a.getClass();
                a.startActivity(new Intent(a, MatchesActivity.class));
                break;
            case 4:
                // 不在该面板时先切换面板，再请求机器人数据
                int i9 = RobotHomeActivity.defaultFlag;
                // When the current panel is anything other than memoryPanel, homePanel is shown
                // first. Either way the robot is then fetched through RobotApi, with a
                // DeviceEventDispatcher in mode 16 as the callback.
                if (a.currentPanel != a.memoryPanel) {
                    a.showPanel(a.homePanel);
                }
                com.pelverex.ai.service.RobotApi.getRobot(a, new DeviceEventDispatcher(a, 16));
                break;
            case 5:
                int i8 = RobotHomeActivity.defaultFlag;
                a.startActivity(new Intent(a, RobotSettingsActivity.class));
                break;
            default:
                int i5 = RobotHomeActivity.defaultFlag;
                a.startActivity(new Intent(a, RobotSettingsActivity.class));
                break;
        }
    }
}
