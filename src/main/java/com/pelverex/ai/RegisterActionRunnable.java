/*
 * Registration screen runnable: mode 0 calls initViews and then setupClickListeners on
 * RegisterActivity; any other mode finishes the activity.
 */
package com.pelverex.ai;

/** 注册页 Runnable（mode = 0 初始化视图并绑定点击事件；其他 关闭页面）。 */
public final class RegisterActionRunnable implements Runnable {

    public final int mode;
    public final RegisterActivity activity;

    public RegisterActionRunnable(RegisterActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override public void run() {
        switch (mode) {
            case 0:
                activity.initViews();
                activity.setupClickListeners();
                break;
            default:
                activity.finish();
                break;
        }
    }
}
