/*
 * Routes a click on InstructionListActivity: action 0 toggles the top video's mute and any other
 * value goes back as onBackPressed does.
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
                this.activity.toggleTopVideoMute();
                return;
            default:
                this.activity.onBackPressed();
                return;
        }
    }
}
