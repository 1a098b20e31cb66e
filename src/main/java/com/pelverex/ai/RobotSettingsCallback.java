/*
 * Receives results for RobotSettingsActivity through ResultListener: action 0 loads the robot and
 * its settings, and any other action is a delete. A successful load fills everything from the
 * Robot, then refreshes the panels. That covers the activity's robot and robotSettings fields, the
 * enable switch, the text inputs, the note counter, the preset chips and the custom tag list. A
 * failed load clears those fields and disables the switch. A successful delete closes the screen,
 * and a failed delete only shows a Toast.
 */
package com.pelverex.ai;

import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.chip.Chip;
import com.pelverex.ai.model.Robot;
import com.pelverex.ai.model.RobotSettings;
import com.pelverex.ai.service.ResultListener;
import com.pelverex.ai.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import common.AppLogger;
import text.StringUtil;

public final class RobotSettingsCallback implements ResultListener {
    public final int action;
    public final RobotSettingsActivity activity;

    public RobotSettingsCallback(RobotSettingsActivity robotSettingsActivity, int i) {
        this.action = i;
        this.activity = robotSettingsActivity;
    }

    @Override // com.pelverex.ai.service.ResultListener
    public final void onError2(String str) {
        switch (this.action) {
            case 0:
                RobotSettingsActivity robotSettingsActivity = this.activity;
                // Load failures that arrive after the activity is finishing or destroyed are
                // dropped.
                if (robotSettingsActivity.isFinishing() || robotSettingsActivity.isDestroyed()) {
                    return;
                }
                AppLogger.log("加载设置失败: ", str, "RobotSettings");
                // Both fields are set to null so later code sees no loaded robot. The switch is
                // disabled so nothing can be toggled without settings.
                robotSettingsActivity.robotSettings = null;
                robotSettingsActivity.robot = null;
                robotSettingsActivity.enableSwitch.setEnabled(false);
                // A null or empty message falls back to a generic retry hint. Otherwise the
                // message is appended to the failure prefix.
                robotSettingsActivity.updatePanels(TextUtils.isEmpty(str) ? "设置加载失败，检查网络后重试" : StringUtil.concat("设置加载失败：", str), false);
                return;
            default:
                Toast.makeText(this.activity, "删除失败: " + str, Toast.LENGTH_SHORT).show();
                return;
        }
    }

    @Override // com.pelverex.ai.service.ResultListener
    public final void onSuccess(Object obj) {
        int i = 0;
        switch (this.action) {
            case 0:
                Robot robot = (Robot) obj;
                RobotSettingsActivity robotSettingsActivity = this.activity;
                if (robotSettingsActivity.isFinishing() || robotSettingsActivity.isDestroyed()) {
                    return;
                }
                // A null robot, or one without settings, gets a fresh RobotSettings. robotSettings
                // is therefore never null after a successful load, though robot itself may be.
                robotSettingsActivity.robotSettings = (robot == null || robot.getSettings() == null) ? new RobotSettings() : robot.getSettings();
                robotSettingsActivity.robot = robot;
                // suppresses the switch listener while the loaded state is applied
                robotSettingsActivity.switchLocked = true;
                // The isLoading true/false pair must stay around setChecked. The switch is enabled
                // only after its checked state has been applied.
                robotSettingsActivity.enableSwitch.setChecked(robotSettingsActivity.robotSettings.isAutoReplyEnabled());
                robotSettingsActivity.switchLocked = false;
                robotSettingsActivity.enableSwitch.setEnabled(true);
                robotSettingsActivity.nameInput.setText((robot == null || robot.getName() == null) ? "" : robot.getName());
                // The phone input is filled from AppUtils.getSavedUserName, not from the robot.
                robotSettingsActivity.phoneInput.setText(AppUtils.getSavedUserName(robotSettingsActivity));
                robotSettingsActivity.noteInput.setText((robot == null || robot.getPersonalDesc() == null) ? "" : robot.getPersonalDesc());
                TextView textView = robotSettingsActivity.titleView;
                StringBuilder sb = new StringBuilder();
                // The counter reads noteInput after it was set above. For example, a 12-character
                // note shows 12/60.
                sb.append(RobotSettingsActivity.readText(robotSettingsActivity.noteInput).length());
                sb.append("/60");
                textView.setText(sb.toString());
                List<String> tags = robot == null ? null : robot.getTags();
                // Each Chip in presetTagGroup is checked when its tag is among the robot's tags,
                // and non-Chip children are skipped. With no tags, every chip is unchecked. The
                // chip's tag must be a String for the cast.
                while (i < robotSettingsActivity.presetTagGroup.getChildCount()) {
                    View childAt = robotSettingsActivity.presetTagGroup.getChildAt(i);
                    if (childAt instanceof Chip) {
                        Chip chip = (Chip) childAt;
                        chip.setChecked(tags != null && tags.contains((String) chip.getTag()));
                    }
                    i++;
                }
                // customTags is rebuilt from scratch, dropping empty tags, tags for which
                // AppUtils.isInterestTag is true, and duplicates, while keeping first-seen order.
                // For example, the tags a, a and an empty string, where a is not an interest tag,
                // become just a.
                ArrayList arrayList = robotSettingsActivity.customTags;
                arrayList.clear();
                if (tags != null) {
                    for (String str2 : tags) {
                        if (!TextUtils.isEmpty(str2) && !AppUtils.isInterestTag(str2) && !arrayList.contains(str2)) {
                            arrayList.add(str2);
                        }
                    }
                }
                robotSettingsActivity.refreshCustomTags();
                robotSettingsActivity.updatePanels(null, false);
                // In onboarding, pendingTask is removed first so it is never queued twice.
                // lastActionTime is then reset to now, and the task is posted again.
                if (robotSettingsActivity.onboarding) {
                    robotSettingsActivity.mainHandler.removeCallbacks(robotSettingsActivity.pendingTask);
                    robotSettingsActivity.lastActionTime = SystemClock.elapsedRealtime();
                    robotSettingsActivity.mainHandler.post(robotSettingsActivity.pendingTask);
                    return;
                }
                return;
            default:
                RobotSettingsActivity robotSettingsActivity2 = this.activity;
                Toast.makeText(robotSettingsActivity2, "已删除 AI 助手", Toast.LENGTH_SHORT).show();
                robotSettingsActivity2.finish();
                return;
        }
    }
}
