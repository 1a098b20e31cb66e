/*
 * Handles taps on the accept and reject buttons of a friend-request row. The listener comes from
 * the owner's avatarUrl field and the set of handled keys from its extra field; both are shared by
 * every click listener made for that owner. A key is acted on at most once: the first tap records
 * it, disables both buttons and calls the listener.
 */
package app.adapter;

import android.view.View;

import com.pelverex.ai.model.Friend;

import java.util.HashSet;

/**
 * 好友列表项按钮的点击处理：有监听器时，同一 key 只处理一次，
 * 处理时禁用两个按钮并回调监听器。
 */
public final class FriendClickListener implements View.OnClickListener {

    public final int kind;

    public final ChatMessageAdapter owner;
    public final String key;
    public final FriendViewHolder holder;
    public final Friend friend;

    public FriendClickListener(ChatMessageAdapter owner, String key, FriendViewHolder holder, Friend friend, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.key = key;
        this.holder = holder;
        this.friend = friend;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: {
                // With no listener set, the tap does nothing and the key is not recorded, so a
                // later tap can still act once a listener exists.
                FriendActionListener listener = (FriendActionListener)owner.avatarUrl;
                if (listener != null) {
                    HashSet handledKeys = (HashSet)owner.extra;
                    // The key is recorded before the callback, so a second tap on either button,
                    // or on a rebound row with the same key, is ignored.
                    if (!handledKeys.contains(key)) {
                        handledKeys.add(key);
                        holder.acceptButton.setEnabled(false);
                        holder.rejectButton.setEnabled(false);
                        listener.onReject(friend);
                    }
                }
                break;
            }
            // Every kind other than 0 is treated as accept.
            default: {
                FriendActionListener listener = (FriendActionListener)owner.avatarUrl;
                if (listener != null) {
                    HashSet handledKeys = (HashSet)owner.extra;
                    if (!handledKeys.contains(key)) {
                        handledKeys.add(key);
                        holder.acceptButton.setEnabled(false);
                        holder.rejectButton.setEnabled(false);
                        listener.onAccept(friend);
                    }
                }
                break;
            }
        }
    }
}
