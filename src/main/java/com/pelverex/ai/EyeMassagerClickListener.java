/*
 * Handles clicks on EyeMassagerActivity's buttons, with one listener per button and mode naming
 * the button. Navigation modes open VoiceCommandActivity, DeviceSelectActivity or
 * InstructionListActivity. Device-control modes pass an EyeMassagerTask to debounceCommand under a
 * key string.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.view.View;

// EyeMassagerActivity 的按钮点击监听
public final class EyeMassagerClickListener implements View.OnClickListener {
    public final int mode;
    public final EyeMassagerActivity activity;

    public /* synthetic */ EyeMassagerClickListener(EyeMassagerActivity eyeMassagerActivity, int i) {
        this.mode = i;
        this.activity = eyeMassagerActivity;
    }

    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                EyeMassagerActivity eyeMassagerActivity = activity;

                Intent intent2 = new Intent(eyeMassagerActivity, VoiceCommandActivity.class);
                // Tells VoiceCommandActivity which product the voice commands apply to.
                intent2.putExtra("extra_product", "eye");
                eyeMassagerActivity.startActivity(intent2);
                break;
            case 1:
                EyeMassagerActivity eyeMassagerActivity2 = activity;

                eyeMassagerActivity2.startActivity(new Intent(eyeMassagerActivity2, DeviceSelectActivity.class));
                // Closing this screen after opening device selection removes it from the back
                // stack.
                eyeMassagerActivity2.finish();
                break;
            case 2:
                activity.debounceCommand("power", new EyeMassagerTask(activity, 7));
                break;
            case 3:
                activity.debounceCommand("mode", new EyeMassagerTask(activity, 8));
                break;
            case 4:
                // Modes 4 to 7 share the temp key, and each builds an EyeMassagerTask with its own
                // task mode.
                activity.debounceCommand("temp", new EyeMassagerTask(activity, 3));
                break;
            case 5:
                activity.debounceCommand("temp", new EyeMassagerTask(activity, 4));
                break;
            case 6:
                activity.debounceCommand("temp", new EyeMassagerTask(activity, 6));
                break;
            case 7:
                activity.debounceCommand("temp", new EyeMassagerTask(activity, 5));
                break;
            case 8:
                activity.debounceCommand("music", new EyeMassagerTask(activity, 2));
                break;
            default:
                // Any mode above 8 opens the instruction list.
                EyeMassagerActivity eyeMassagerActivity3 = activity;

                Intent intent3 = new Intent(eyeMassagerActivity3, InstructionListActivity.class);
                // The value is already percent-encoded, so InstructionListActivity receives it in
                // that form.
                intent3.putExtra("extra_keyvalue", "AI%E6%8A%A4%E7%9C%BC%E4%BB%AA");
                eyeMassagerActivity3.startActivity(intent3);
                break;
        }
    }
}
