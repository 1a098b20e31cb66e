/*
 * Handles results for PostComposeActivity in two modes fixed at construction. Mode 0 handles the
 * assistant lookup. Any other mode handles publishing a post. Both callback interfaces land in the
 * same two methods, and mode decides what they do to the activity's loading, submit and finish
 * state.
 */
package com.pelverex.ai;

import android.widget.Toast;

import com.pelverex.ai.model.Robot;
import com.pelverex.ai.service.ResultListener;
import com.pelverex.ai.service.SpeechResultCallback;

import logging.AppLogger;

public final class PostComposeCallback implements ResultListener, SpeechResultCallback {

    /**
     * 0 selects the assistant-lookup behaviour. Every other value selects the publish behaviour.
     */
    public final int mode;

    public final PostComposeActivity activity;

    public PostComposeCallback(PostComposeActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onError2(String exception) {
        switch (mode) {
            case 0:
                // In lookup mode an error is only logged, and the compose screen is left as it is.
                AppLogger.errorWithPrefix("查询 AI 助手失败: ", exception, "PostCompose");
                break;
            default:
                int errLogCode = PostComposeActivity.DEFAULT_MODE;
                PostComposeActivity errActivity = activity;
                // Any error text containing robot_required or 409 is treated as the poster lacking
                // a square identity. The loading indicator is hidden and the submit state
                // recomputed, and a long toast explains why. Every other error goes to
                // showErrorAndReset.
                if (exception != null
                        && (exception.contains("robot_required") || exception.contains("HTTP 409") || exception.contains("409"))) {
                    errActivity.dismissProgressDialog();
                    errActivity.hasContent = true;
                    errActivity.isSubmitting = false;
                    errActivity.updateViewVisibility();
                    Toast.makeText(errActivity, "发帖需要一个广场身份", Toast.LENGTH_LONG).show();
                } else {
                    errActivity.showErrorAndReset("发布失败：" + exception);
                }
                break;
        }
    }

    @Override
    public final void onSuccess(Object result) {
        boolean success = false;
        PostComposeActivity activity = this.activity;
        switch (mode) {
            case 0:
                Robot aiRobot = (Robot) result;
                activity.hasContent = true;
                if (aiRobot != null) {
                    success = true;
                }
                // isSubmitting becomes true only when a non-null Robot came back. A null result
                // sets it false.
                activity.isSubmitting = success;
                activity.updateViewVisibility();
                break;
            default:
                int i = PostComposeActivity.DEFAULT_MODE;
                activity.dismissProgressDialog();
                // -1 is Activity.RESULT_OK, so the caller sees the post as published before the
                // screen finishes.
                activity.setResult(-1);
                Toast.makeText(activity, "已发布", Toast.LENGTH_SHORT).show();
                activity.finish();
                break;
        }
    }
}
