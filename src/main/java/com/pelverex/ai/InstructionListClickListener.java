/*
 * Routes a click to one of two static handlers in InstructionListActivity: action 0 goes to
 * handleMuteClick and any other value goes to handleBackClick, each given the activity and the
 * clicked view.
 */
package com.pelverex.ai;

import android.view.View;

public final class InstructionListClickListener implements View.OnClickListener {
    public final int action;
    public final InstructionListActivity activity;

    public InstructionListClickListener(InstructionListActivity instructionListActivity, int i) {
        this.action = i;
        this.activity = instructionListActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                InstructionListActivity.handleMuteClick(this.activity, view);
                return;
            default:
                InstructionListActivity.handleBackClick(this.activity, view);
                return;
        }
    }
}
