/*
 * Handles the OK button of the dialog that BackgroundTask2 builds. It may move the activity to
 * state 4, then clears the activity's dialog reference and dismisses the dialog.
 */
package app.callbacks;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;

import check.ModeSupport;

import com.kangyun.camera.ui.activity.KangYunUI;

import sdk.ResultNotifier;

public final class DialogDismissListener implements View.OnClickListener {
    public final Dialog dialog;
    public final KangYunUI activity;

    public DialogDismissListener(KangYunUI activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // "pic" 模式不可用时，将界面状态切换为 4
        if (TextUtils.isEmpty("pic")) {
            if (!TextUtils.isEmpty(null)) {
                ResultNotifier.send(activity.listener);
            }
            activity.state = 4;
            activity.updateState(4);
        } else if (!ModeSupport.isAvailable("pic")) {
            if (!TextUtils.isEmpty(null)) {
                ResultNotifier.send(activity.listener);
            }
            activity.state = 4;
            activity.updateState(4);
        }
        // Clearing the reference lets the next dialog request build a new dialog instead of
        // reusing this dismissed one.
        activity.dialog = null;
        dialog.dismiss();
    }
}
