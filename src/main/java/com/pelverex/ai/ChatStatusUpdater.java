/*
 * Applies a connection outcome to the chat screen reached through
 * WebSocketDispatchListener.target, with kind choosing the outcome. Kind 0 is a failed connection:
 * typing is cleared, the status goes to offline, and a system message asks the user to check the
 * network and retry. Kind 1 only sets the status to online. Any other kind clears typing and goes
 * offline without a message.
 */
package com.pelverex.ai;

public final class ChatStatusUpdater implements Runnable {
    public final int kind;
    public final WebSocketDispatchListener host;

    public ChatStatusUpdater(WebSocketDispatchListener webSocketDispatchListener, int i) {
        this.kind = i;
        this.host = webSocketDispatchListener;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                WebSocketDispatchListener listener = this.host;
                // Has no effect beyond throwing NullPointerException when host is null. The cast
                // below throws ClassCastException if target is not a YueyueChatActivity.
                listener.getClass();
                YueyueChatActivity yueyueChatActivity = (YueyueChatActivity) listener.target;
                yueyueChatActivity.clearTypingState();
                yueyueChatActivity.setStatus("离线");
                yueyueChatActivity.showSystemMessage("连接失败，请检查网络后重试。");
                return;
            case 1:
                WebSocketDispatchListener listener2 = this.host;
                listener2.getClass();
                ((YueyueChatActivity) listener2.target).setStatus("在线");
                return;
            default:
                WebSocketDispatchListener listener3 = this.host;
                listener3.getClass();
                YueyueChatActivity yueyueChatActivity2 = (YueyueChatActivity) listener3.target;
                yueyueChatActivity2.clearTypingState();
                yueyueChatActivity2.setStatus("离线");
                return;
        }
    }
}
