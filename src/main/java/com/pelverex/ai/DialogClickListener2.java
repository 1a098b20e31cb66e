/*
 * Handles a dialog button for two unrelated screens, picked by type. The host activity is cast to
 * the matching class, so the type must agree with the activity passed in. Type 0 leaves robot
 * creation for the robot home screen, and any other type loads a vocabulary book chosen by the
 * button index.
 */
package com.pelverex.ai;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final int type;
    public final AppCompatActivity activity;

    public DialogClickListener2(AppCompatActivity hostActivity, int type) {
        this.type = type;
        this.activity = hostActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        AppCompatActivity hostActivity = this.activity;
        switch (this.type) {
            case 0:
                RobotCreateActivity robotCreateActivity = (RobotCreateActivity) hostActivity;
                robotCreateActivity.finish();
                robotCreateActivity.startActivity(new Intent(robotCreateActivity, (Class<?>) RobotHomeActivity.class));
                // Passing 0 for both animations suppresses the transition between the two screens.
                robotCreateActivity.overridePendingTransition(0, 0);
                break;
            default:
                ((VocabularyPracticeActivity) hostActivity).loadBook(which == 0 ? "cet4" : "mine");
                break;
        }
    }
}
