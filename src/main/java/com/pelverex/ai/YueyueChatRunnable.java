/*
 * Clears the chat screen's typing state in one or two steps. Kind ACTION_RESTORE_EMPTY_STATE
 * re-posts a kind ACTION_CLEAR_TYPING copy of itself with runOnUiThread, so it can be started from
 * any thread. Any other kind calls clearTypingState directly on whatever thread runs it.
 */
package com.pelverex.ai;

/** YueyueChatActivity 的 Runnable 收拢类。 */
public final class YueyueChatRunnable implements Runnable {

    /** 切到 UI 线程后再清除输入状态 */
    static final int ACTION_RESTORE_EMPTY_STATE = 0;
    /** 清除输入状态 */
    static final int ACTION_CLEAR_TYPING = 1;

    public final int kind;
    public final YueyueChatActivity activity;

    public YueyueChatRunnable(YueyueChatActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case ACTION_RESTORE_EMPTY_STATE:
                activity.runOnUiThread(new YueyueChatRunnable(activity, ACTION_CLEAR_TYPING));
                break;
            default:
                activity.clearTypingState();
                break;
        }
    }

}
