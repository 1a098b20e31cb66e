/*
 * Handles two actions of RobotMemoryActivity, chosen by id. Id 0 closes the activity. Any other id
 * calls showEditor(null, true) and then requests the memory list, passing a DeviceEventDispatcher
 * in mode 17 as the callback.
 */
package com.pelverex.ai;

import android.view.View;

import com.pelverex.ai.service.RobotApi;

public final class RobotMemoryActionListener implements View.OnClickListener {
    public final int id;
    public final RobotMemoryActivity activity;

    public RobotMemoryActionListener(RobotMemoryActivity robotmemoryactivity, int i) {
        this.id = i;
        this.activity = robotmemoryactivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.id) {
            case 0:
                String[] strArr = RobotMemoryActivity.categoryLabels;
                this.activity.finish();
                break;
            default:
                String[] strArr2 = RobotMemoryActivity.categoryLabels;
                this.activity.showEditor(null, true);
                RobotApi.getMemories(this.activity, new DeviceEventDispatcher(this.activity, 17));
                break;
        }
    }
}
