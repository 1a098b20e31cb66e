/*
 * Handles the buttons of the robot-creation screen, with the mode fixed at construction picking
 * the action. Mode 0 closes the screen, mode 1 opens the personality tag picker, and any other
 * value validates the input and submits the new robot. The picker and the submit action share the
 * activity's tagList. The picker's confirm handler receives the checked array, and submit sends
 * tagList with the name and description.
 */
package com.pelverex.ai;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.pelverex.ai.service.RobotApi;
import com.pelverex.ai.util.AppUtils;

public final class RobotCreateClickListener implements View.OnClickListener {
    public final int mode;
    public final RobotCreateActivity activity;

    public RobotCreateClickListener(final RobotCreateActivity activity, final int n) {
        this.mode = n;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.mode) {
            default: {
                final RobotCreateActivity robotCreateActivity = this.activity;
                // Name and description each come from f_2.i only when the field has text, else
                // they are empty. An empty name stops with a toast before any request is made.
                final Editable text = robotCreateActivity.nameInput.getText();
                String name;
                if (text == null) {
                    name = "";
                }
                else {
                    name = com.baidu.mapapi.map.f_2.i(robotCreateActivity.nameInput);
                }
                String description;
                if (robotCreateActivity.descriptionInput.getText() != null) {
                    description = com.baidu.mapapi.map.f_2.i(robotCreateActivity.descriptionInput);
                }
                else {
                    description = "";
                }
                if (TextUtils.isEmpty((CharSequence)name)) {
                    Toast.makeText((Context)robotCreateActivity, (CharSequence) "请给 AI 助手起个名字", Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText((Context)robotCreateActivity, (CharSequence) "创建中…", Toast.LENGTH_SHORT).show();
                // The progress toast shows first; RobotApi then gets an ActionCallback of kind 15
                // on the activity to handle the result.
                RobotApi.createRobot(robotCreateActivity, name, description, robotCreateActivity.tagList, new DeviceEventDispatcher(robotCreateActivity, 15));
                return;
            }
            case 1: {
                final RobotCreateActivity robotCreateActivity = this.activity;
                // The checks are seeded from tagList, so tags already chosen appear ticked. The
                // loop is bounded at 15, so interestTags must hold at least 15 entries.
                final boolean[] array = new boolean[15];
                int n = 0;
                while (true) {
                    final String[] interestTags = AppUtils.interestTags;
                    if (n >= 15) {
                        break;
                    }
                    array[n] = robotCreateActivity.tagList.contains(interestTags[n]);
                    ++n;
                }
                // The multi-choice listener edits the same array that the positive button's
                // DialogClickListener kind 4 receives. Cancel has no listener, so no handler runs
                // on that button.
                new AlertDialog.Builder((Context)robotCreateActivity).setTitle((CharSequence) "选择 AI 助手的性格标签").setMultiChoiceItems(AppUtils.interestTags, array, new RobotCreateMultiChoiceListener(array)).setNegativeButton((CharSequence) "取消", (DialogInterface.OnClickListener)null).setPositiveButton((CharSequence) "确定", (DialogInterface.OnClickListener)new DialogClickListener(robotCreateActivity, 4, array)).show();
                return;
            }
            case 0: {
                final RobotCreateActivity robotCreateActivity2 = this.activity;
                robotCreateActivity2.finish();
                return;
            }
        }
    }
}
