/*
 * On a long press of a memory item, opens a confirm dialog showing the memory's content. On
 * confirm it hands the memory to DialogClickListener action 5. No dialog opens while the
 * activity's loaded flag is true, and the method always returns true, consuming the press.
 */
package com.pelverex.ai;

import android.app.AlertDialog;
import android.view.View;

import com.pelverex.ai.model.RobotMemory;

public final class RobotMemoryLongClickListener implements View.OnLongClickListener {
    public final RobotMemoryActivity activity;
    public final RobotMemory memory;

    public RobotMemoryLongClickListener(RobotMemoryActivity robotMemoryActivity, RobotMemory robotMemory) {
        this.activity = robotMemoryActivity;
        this.memory = robotMemory;
    }

    @Override
    public final boolean onLongClick(View view) {
        RobotMemoryActivity robotMemoryActivity = this.activity;
        if (!robotMemoryActivity.loaded) {
            RobotMemory robotMemory = this.memory;
            new AlertDialog.Builder(robotMemoryActivity).setTitle("删掉这一条").setMessage("删除后它不会再记回来。\n\n「" + robotMemory.getContent() + "」").setPositiveButton("删除", new DialogClickListener(robotMemoryActivity, 5, robotMemory)).setNegativeButton("取消", null).show();
        }
        return true;
    }
}
