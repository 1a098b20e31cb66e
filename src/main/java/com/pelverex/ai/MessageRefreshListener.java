/*
 * Connects the pull-to-refresh callback onRefresh() to the message center, reloading messages with
 * the arguments 1 and true each time it fires.
 */
package com.pelverex.ai;

/** 下拉刷新监听器 */
public final class MessageRefreshListener implements androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener {
    public final MessageCenterActivity activity;
    public MessageRefreshListener(MessageCenterActivity a) { activity = a; }
    @Override public void onRefresh() {
        activity.loadMessages(1, true);
    }
}
